/*
 * Relays two device callbacks, a response object and an update with a flag, from Java to managed
 * code via the Mono runtime. Both native methods are registered together when the class loads, and
 * the constructor binds each instance to its managed peer, so both callbacks reach the same
 * managed object.
 */
package mono.com.tuya.sdk.hardware.api;

public class IDevResponseListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.sdk.hardware.api.IDevResponseListener
{
	public static final String __md_methods;
	static {
		// Two newline-ended entries; the second signature (L...HgwBean;Z)V takes an object and a
		// boolean, matching onDevUpdate.
		__md_methods = 
			"n_onDevResponse:(Lcom/tuya/sdk/hardware/bean/HResponse;)V:GetOnDevResponse_Lcom_tuya_sdk_hardware_bean_HResponse_Handler:Com.Tuya.Sdk.Hardware.Api.IDevResponseListenerInvoker, RocApp.Droid.Tuya\n" +
			"n_onDevUpdate:(Lcom/tuya/smart/android/hardware/bean/HgwBean;Z)V:GetOnDevUpdate_Lcom_tuya_smart_android_hardware_bean_HgwBean_ZHandler:Com.Tuya.Sdk.Hardware.Api.IDevResponseListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Sdk.Hardware.Api.IDevResponseListenerImplementor, RocApp.Droid.Tuya", IDevResponseListenerImplementor.class, __md_methods);
	}

	public IDevResponseListenerImplementor ()
	{
		super ();
		if (IDevResponseListenerImplementor.class == IDevResponseListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Sdk.Hardware.Api.IDevResponseListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onDevResponse (com.tuya.sdk.hardware.bean.HResponse p0)
	{
		n_onDevResponse (p0);
	}

	private native void n_onDevResponse (com.tuya.sdk.hardware.bean.HResponse p0);


	/**
	 * p0 and p1 are handed on as given; the meaning of the boolean is set by the managed handler.
	 */
	public void onDevUpdate (com.tuya.smart.android.hardware.bean.HgwBean p0, boolean p1)
	{
		n_onDevUpdate (p0, p1);
	}

	private native void n_onDevUpdate (com.tuya.smart.android.hardware.bean.HgwBean p0, boolean p1);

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
