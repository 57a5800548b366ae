package hep.wired.jprocman.corba.idl;

/**
 * Turns an object reference read from an IOR into a ProcManServer that the client can call.
 */
public abstract class ProcManServerHelper
{
    private static String  _id = "IDL:idl/ProcManServer:1.0";

    public static String id ()
    {
        return _id;
    }

    /**
     * Checks with the remote object that it is a ProcManServer, then wraps its delegate in a stub.
     */
    public static hep.wired.jprocman.corba.idl.ProcManServer narrow (org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        else if (obj instanceof hep.wired.jprocman.corba.idl.ProcManServer)
            return (hep.wired.jprocman.corba.idl.ProcManServer)obj;
        else if (!obj._is_a (id ()))
            throw new org.omg.CORBA.BAD_PARAM ();
        else
        {
            org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate ();
            hep.wired.jprocman.corba.idl._ProcManServerStub stub = new hep.wired.jprocman.corba.idl._ProcManServerStub ();
            stub._set_delegate (delegate);
            return stub;
        }
    }

}
