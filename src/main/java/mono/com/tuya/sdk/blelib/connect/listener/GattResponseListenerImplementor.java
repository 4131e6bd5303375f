/*
 * Passes a Java connection-status callback to managed .NET code via the Mono runtime: the static
 * block registers the native method table, the constructor binds the new object to its managed
 * peer, and onConnectStatusChanged forwards its flag.
 */
package mono.com.tuya.sdk.blelib.connect.listener;

public class GattResponseListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.sdk.blelib.connect.listener.GattResponseListener
{
	public static final String __md_methods;
	static {
		// One entry per line: native name, JNI signature (Z)V for a boolean in and void out,
		// managed handler getter, then invoker type and assembly.
		__md_methods = 
			"n_onConnectStatusChanged:(Z)V:GetOnConnectStatusChanged_ZHandler:Com.Tuya.Sdk.Blelib.Connect.Listener.IGattResponseListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Sdk.Blelib.Connect.Listener.IGattResponseListenerImplementor, RocApp.Droid.Tuya", GattResponseListenerImplementor.class, __md_methods);
	}

	public GattResponseListenerImplementor ()
	{
		super ();
		if (GattResponseListenerImplementor.class == GattResponseListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Sdk.Blelib.Connect.Listener.IGattResponseListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onConnectStatusChanged (boolean p0)
	{
		n_onConnectStatusChanged (p0);
	}

	private native void n_onConnectStatusChanged (boolean p0);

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
