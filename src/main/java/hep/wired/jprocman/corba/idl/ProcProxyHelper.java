/*
 * Marshals the ProcProxy struct for CORBA. write and read move its seven fields to and from a
 * portable stream in one fixed order, and insert and extract wrap that for an Any. type builds and
 * caches the struct TypeCode that describes the same seven members. The member order in type must
 * agree with the field order in read and write, because the stream carries values only and no
 * field names.
 */
package hep.wired.jprocman.corba.idl;

public abstract class ProcProxyHelper {
    public ProcProxyHelper() {
    }

    /**
     * Repository id used both as the struct TypeCode's id in type() and as the value returned by
     * id().
     */
    private static String  _id = "IDL:idl/ProcProxy:1.0";

    public static void insert(org.omg.CORBA.Any a, hep.wired.jprocman.corba.idl.ProcProxy that) {
        // Marshals the value into a fresh stream, then has the Any read it back under the struct
        // TypeCode, so the Any's contents come from the encoded bytes.
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        a.read_value(out.create_input_stream(), type());
    }

    public static hep.wired.jprocman.corba.idl.ProcProxy extract(org.omg.CORBA.Any a) {
        // Decodes straight from the Any's stream without comparing the Any's TypeCode against
        // type().
        return read(a.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;
    /**
     * __typeCode caches the built TypeCode. __active is true only while that build is under way,
     * so a nested call reached during the build, for example through ProcDefHelper.type(), gets a
     * recursive TypeCode instead of starting a second build.
     */
    private static boolean __active = false;
    public static synchronized org.omg.CORBA.TypeCode type() {
        if (__typeCode == null) {
            synchronized (org.omg.CORBA.TypeCode.class) {
                if (__typeCode == null) {
                    if (__active) {
                        return org.omg.CORBA.ORB.init().create_recursive_tc(_id);
                    }
                    __active = true;
                    // Seven members, listed in the same order that read and write use.
                    org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[7];
                    org.omg.CORBA.TypeCode _tcOf_members = null;
                    _tcOf_members = hep.wired.jprocman.corba.idl.ProcDefHelper.type();
                    _members[0] = new org.omg.CORBA.StructMember(
                            "procDef",
                            _tcOf_members,
                            null);
                    // tk_long is the 32-bit IDL long, which matches read_long/write_long and the
                    // int procId field.
                    _tcOf_members = org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_long);
                    _members[1] = new org.omg.CORBA.StructMember(
                            "procId",
                            _tcOf_members,
                            null);
                    // A bound of 0 makes each string member unbounded.
                    _tcOf_members = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members[2] = new org.omg.CORBA.StructMember(
                            "IOR",
                            _tcOf_members,
                            null);
                    _tcOf_members = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members[3] = new org.omg.CORBA.StructMember(
                            "status",
                            _tcOf_members,
                            null);
                    _tcOf_members = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members[4] = new org.omg.CORBA.StructMember(
                            "statusDetail",
                            _tcOf_members,
                            null);
                    _tcOf_members = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members[5] = new org.omg.CORBA.StructMember(
                            "time",
                            _tcOf_members,
                            null);
                    _tcOf_members = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members[6] = new org.omg.CORBA.StructMember(
                            "logURL",
                            _tcOf_members,
                            null);
                    __typeCode = org.omg.CORBA.ORB.init().create_struct_tc(
                            hep.wired.jprocman.corba.idl.ProcProxyHelper.id(),
                            "ProcProxy",
                            _members);
                    // Cleared on the normal path; a nested early return leaves it set, and the
                    // outer build clears it here.
                    __active = false;
                }
            }
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    public static hep.wired.jprocman.corba.idl.ProcProxy read(org.omg.CORBA.portable.InputStream istream) {
        hep.wired.jprocman.corba.idl.ProcProxy value = new hep.wired.jprocman.corba.idl.ProcProxy();
        value.procDef =
                hep.wired.jprocman.corba.idl.ProcDefHelper.read(istream);
        // Field order must match write exactly, since one misplaced read shifts every later field.
        value.procId = istream.read_long();
        value.IOR = istream.read_string();
        value.status = istream.read_string();
        value.statusDetail = istream.read_string();
        value.time = istream.read_string();
        value.logURL = istream.read_string();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, hep.wired.jprocman.corba.idl.ProcProxy value) {
        // Uses the same seven-field order as read, with procDef delegated to ProcDefHelper.
        hep.wired.jprocman.corba.idl.ProcDefHelper.write(ostream, value.procDef);
        ostream.write_long(value.procId);
        ostream.write_string(value.IOR);
        ostream.write_string(value.status);
        ostream.write_string(value.statusDetail);
        ostream.write_string(value.time);
        ostream.write_string(value.logURL);
    }

}
