/*
 * Relays a found-devices callback from Java to managed code via the Mono runtime, registering its
 * native method when the class loads and binding each instance to a managed peer in the
 * constructor.
 */
package mono.com.tuya.sdk.hardware.api;

public class IDevFindListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.sdk.hardware.api.IDevFindListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFind:(Ljava/util/List;)V:GetOnFind_Ljava_util_List_Handler:Com.Tuya.Sdk.Hardware.Api.IDevFindListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Sdk.Hardware.Api.IDevFindListenerImplementor, RocApp.Droid.Tuya", IDevFindListenerImplementor.class, __md_methods);
	}

	public IDevFindListenerImplementor ()
	{
		super ();
		if (IDevFindListenerImplementor.class == IDevFindListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Sdk.Hardware.Api.IDevFindListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onFind (java.util.List p0)
	{
		n_onFind (p0);
	}

	private native void n_onFind (java.util.List p0);

	/**
	 * Created on first add and only emptied, never reset to null, by monodroidClearReferences;
	 * entries stay reachable from Java while listed.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
