/*
 * Forwards BLE connection-status changes, as two strings, from Java to managed code via the Mono
 * runtime; the static block registers the native method and the constructor binds each instance to
 * a managed peer.
 */
package mono.com.tuya.smart.sdk.config.ble.api;

public class BleConnectStatusListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.smart.sdk.config.ble.api.BleConnectStatusListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConnectStatusChanged:(Ljava/lang/String;Ljava/lang/String;)V:GetOnConnectStatusChanged_Ljava_lang_String_Ljava_lang_String_Handler:Com.Tuya.Smart.Sdk.Config.Ble.Api.IBleConnectStatusListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Smart.Sdk.Config.Ble.Api.IBleConnectStatusListenerImplementor, RocApp.Droid.Tuya", BleConnectStatusListenerImplementor.class, __md_methods);
	}

	public BleConnectStatusListenerImplementor ()
	{
		super ();
		// Activate creates the managed object named by the assembly-qualified type string, with an
		// empty constructor signature and no arguments, and links it to this.
		if (BleConnectStatusListenerImplementor.class == BleConnectStatusListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Smart.Sdk.Config.Ble.Api.IBleConnectStatusListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onConnectStatusChanged (java.lang.String p0, java.lang.String p1)
	{
		n_onConnectStatusChanged (p0, p1);
	}

	private native void n_onConnectStatusChanged (java.lang.String p0, java.lang.String p1);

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
