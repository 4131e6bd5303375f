/*
 * Forwards a device configuration result, given as one string, from Java to managed code through
 * the Mono runtime; registration happens once when the class loads, and each constructed instance
 * is bound to a managed peer before any callback can reach it.
 */
package mono.com.tuya.sdk.hardware.api;

public class IDevConfigResultListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.sdk.hardware.api.IDevConfigResultListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDevConfigResultCallBack:(Ljava/lang/String;)V:GetOnDevConfigResultCallBack_Ljava_lang_String_Handler:Com.Tuya.Sdk.Hardware.Api.IDevConfigResultListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Sdk.Hardware.Api.IDevConfigResultListenerImplementor, RocApp.Droid.Tuya", IDevConfigResultListenerImplementor.class, __md_methods);
	}

	public IDevConfigResultListenerImplementor ()
	{
		super ();
		if (IDevConfigResultListenerImplementor.class == IDevConfigResultListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Sdk.Hardware.Api.IDevConfigResultListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * The string, null included, goes to the native method unchanged; what it holds is decided on
	 * the managed side.
	 */
	public void onDevConfigResultCallBack (java.lang.String p0)
	{
		n_onDevConfigResultCallBack (p0);
	}

	private native void n_onDevConfigResultCallBack (java.lang.String p0);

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
