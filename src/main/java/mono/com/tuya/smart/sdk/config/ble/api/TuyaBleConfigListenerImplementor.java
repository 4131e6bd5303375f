/*
 * Delivers BLE configuration outcomes from Java to managed code via the Mono runtime, with onFail
 * passing three strings and onSuccess one, each to its own native method. Registration runs once
 * at class load, and the constructor binds each instance to a managed peer.
 */
package mono.com.tuya.smart.sdk.config.ble.api;

public class TuyaBleConfigListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.smart.sdk.config.ble.api.TuyaBleConfigListener
{
	public static final String __md_methods;
	static {
		// The handler getter names here end in Ble, so they differ from the getters used by the
		// other onFail and onSuccess pair; the managed side looks them up by these exact strings.
		__md_methods = 
			"n_onFail:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnFailBle_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Tuya.Smart.Sdk.Config.Ble.Api.ITuyaBleConfigListenerInvoker, RocApp.Droid.Tuya\n" +
			"n_onSuccess:(Ljava/lang/String;)V:GetOnSuccessBle_Ljava_lang_String_Handler:Com.Tuya.Smart.Sdk.Config.Ble.Api.ITuyaBleConfigListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Smart.Sdk.Config.Ble.Api.ITuyaBleConfigListenerImplementor, RocApp.Droid.Tuya", TuyaBleConfigListenerImplementor.class, __md_methods);
	}

	public TuyaBleConfigListenerImplementor ()
	{
		super ();
		if (TuyaBleConfigListenerImplementor.class == TuyaBleConfigListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Smart.Sdk.Config.Ble.Api.ITuyaBleConfigListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onFail (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		n_onFail (p0, p1, p2);
	}

	private native void n_onFail (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public void onSuccess (java.lang.String p0)
	{
		n_onSuccess (p0);
	}

	private native void n_onSuccess (java.lang.String p0);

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
