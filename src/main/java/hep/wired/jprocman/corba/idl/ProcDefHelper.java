/*
 * Marshals one ProcDef as three strings followed by one 32-bit integer. type() builds a matching
 * struct TypeCode under the repository id held in _id.
 */
package hep.wired.jprocman.corba.idl;

/**
 * Marshals the ProcDef struct to and from CORBA streams. The field order in read, write and
 * type() must stay identical, since the stream carries no field names.
 */
public abstract class ProcDefHelper {
    public ProcDefHelper() {
    }

    private static String  _id = "IDL:idl/ProcDef:1.0";

    private static org.omg.CORBA.TypeCode __typeCode = null;

    /**
     * The TypeCode is built once and then cached, and the method is synchronized so that
     * concurrent first calls do not build it twice. ORB.init() with no arguments returns the
     * singleton ORB, which is used here only as a TypeCode factory.
     */
    public static synchronized org.omg.CORBA.TypeCode type() {
        if (__typeCode == null) {
            org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[4];
            // A bound of 0 makes the string TypeCode unbounded, and one instance serves all three
            // string members.
            org.omg.CORBA.TypeCode _tcOf_string = org.omg.CORBA.ORB.init().create_string_tc(0);
            _members[0] = new org.omg.CORBA.StructMember("command", _tcOf_string, null);
            _members[1] = new org.omg.CORBA.StructMember("stopCommand", _tcOf_string, null);
            _members[2] = new org.omg.CORBA.StructMember("outputLevel", _tcOf_string, null);
            _members[3] = new org.omg.CORBA.StructMember(
                    "logRetentionPeriod",
                    org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_long),
                    null);
            __typeCode = org.omg.CORBA.ORB.init().create_struct_tc(id(), "ProcDef", _members);
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    public static hep.wired.jprocman.corba.idl.ProcDef read(org.omg.CORBA.portable.InputStream istream) {
        hep.wired.jprocman.corba.idl.ProcDef value = new hep.wired.jprocman.corba.idl.ProcDef();
        value.command = istream.read_string();
        value.stopCommand = istream.read_string();
        value.outputLevel = istream.read_string();
        // read_long yields a signed 32-bit value, the same range as the Java int field.
        value.logRetentionPeriod = istream.read_long();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, hep.wired.jprocman.corba.idl.ProcDef value) {
        ostream.write_string(value.command);
        ostream.write_string(value.stopCommand);
        ostream.write_string(value.outputLevel);
        ostream.write_long(value.logRetentionPeriod);
    }

}
