/*
 * Carries service connect and disconnect notices from Java to managed code through the Mono
 * runtime. Both native methods are registered when the class loads, and the constructor binds each
 * instance to a managed peer so the two notices land on the same managed object.
 */
package mono.com.tuya.sdk.hardware.api;

public class IServiceStatusListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.sdk.hardware.api.IServiceStatusListener
{
	public static final String __md_methods;
	static {
		// Both signatures are ()V: no arguments and no return value, so each callback carries only
		// the fact that it happened.
		__md_methods = 
			"n_onServiceConnected:()V:GetOnServiceConnectedHandler:Com.Tuya.Sdk.Hardware.Api.IServiceStatusListenerInvoker, RocApp.Droid.Tuya\n" +
			"n_onServiceDisconnected:()V:GetOnServiceDisconnectedHandler:Com.Tuya.Sdk.Hardware.Api.IServiceStatusListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Sdk.Hardware.Api.IServiceStatusListenerImplementor, RocApp.Droid.Tuya", IServiceStatusListenerImplementor.class, __md_methods);
	}

	public IServiceStatusListenerImplementor ()
	{
		super ();
		if (IServiceStatusListenerImplementor.class == IServiceStatusListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Sdk.Hardware.Api.IServiceStatusListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onServiceConnected ()
	{
		n_onServiceConnected ();
	}

	private native void n_onServiceConnected ();


	public void onServiceDisconnected ()
	{
		n_onServiceDisconnected ();
	}

	private native void n_onServiceDisconnected ();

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
