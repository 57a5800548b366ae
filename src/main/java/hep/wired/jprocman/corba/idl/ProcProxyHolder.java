/*
 * Wraps a ProcProxy so it can be passed as an out or inout CORBA parameter, delegating streaming
 * and type lookup to ProcProxyHelper.
 */
package hep.wired.jprocman.corba.idl;

public final class ProcProxyHolder implements org.omg.CORBA.portable.Streamable {
    public hep.wired.jprocman.corba.idl.ProcProxy value = null;

    public ProcProxyHolder() {
    }

    public ProcProxyHolder(hep.wired.jprocman.corba.idl.ProcProxy initialValue) {
        value = initialValue;
    }

    public void _read(org.omg.CORBA.portable.InputStream i) {
        // Replaces value with a newly decoded object rather than filling the old one.
        value = hep.wired.jprocman.corba.idl.ProcProxyHelper.read(i);
    }

    public void _write(org.omg.CORBA.portable.OutputStream o) {
        hep.wired.jprocman.corba.idl.ProcProxyHelper.write(o, value);
    }

    public org.omg.CORBA.TypeCode _type() {
        return hep.wired.jprocman.corba.idl.ProcProxyHelper.type();
    }

}
