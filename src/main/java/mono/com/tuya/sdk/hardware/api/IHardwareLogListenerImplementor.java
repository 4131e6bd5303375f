/*
 * Sends hardware log calls from Java to managed code through the Mono runtime, with the native
 * method registered when the class loads and each instance bound to a managed peer on
 * construction.
 */
package mono.com.tuya.sdk.hardware.api;

public class IHardwareLogListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.sdk.hardware.api.IHardwareLogListener
{
	public static final String __md_methods;
	static {
		// The signature (ILjava/lang/String;II)V reads as int, String, int, int returning void,
		// the same order hardwareLog passes its arguments on.
		__md_methods = 
			"n_hardwareLog:(ILjava/lang/String;II)V:GetHardwareLog_ILjava_lang_String_IIHandler:Com.Tuya.Sdk.Hardware.Api.IHardwareLogListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Sdk.Hardware.Api.IHardwareLogListenerImplementor, RocApp.Droid.Tuya", IHardwareLogListenerImplementor.class, __md_methods);
	}

	public IHardwareLogListenerImplementor ()
	{
		super ();
		if (IHardwareLogListenerImplementor.class == IHardwareLogListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Sdk.Hardware.Api.IHardwareLogListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void hardwareLog (int p0, java.lang.String p1, int p2, int p3)
	{
		n_hardwareLog (p0, p1, p2, p3);
	}

	private native void n_hardwareLog (int p0, java.lang.String p1, int p2, int p3);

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
