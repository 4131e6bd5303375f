/*
 * Delivers data-channel outcomes from Java to managed code through the Mono runtime: onFail passes
 * an int and a string, onSuccess a single string, each to its own native method registered when
 * the class loads. The constructor binds every instance to its managed peer first.
 */
package mono.com.tuya.smart.sdk.config.ble.api;

public class DataChannelListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.tuya.smart.sdk.config.ble.api.DataChannelListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFail:(ILjava/lang/String;)V:GetOnFail_ILjava_lang_String_Handler:Com.Tuya.Smart.Sdk.Config.Ble.Api.IDataChannelListenerInvoker, RocApp.Droid.Tuya\n" +
			"n_onSuccess:(Ljava/lang/String;)V:GetOnSuccess_Ljava_lang_String_Handler:Com.Tuya.Smart.Sdk.Config.Ble.Api.IDataChannelListenerInvoker, RocApp.Droid.Tuya\n" +
			"";
		mono.android.Runtime.register ("Com.Tuya.Smart.Sdk.Config.Ble.Api.IDataChannelListenerImplementor, RocApp.Droid.Tuya", DataChannelListenerImplementor.class, __md_methods);
	}

	public DataChannelListenerImplementor ()
	{
		super ();
		if (DataChannelListenerImplementor.class == DataChannelListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Tuya.Smart.Sdk.Config.Ble.Api.IDataChannelListenerImplementor, RocApp.Droid.Tuya", "", this, new java.lang.Object[] {  });
		}
	}


	public void onFail (int p0, java.lang.String p1)
	{
		n_onFail (p0, p1);
	}

	private native void n_onFail (int p0, java.lang.String p1);


	public void onSuccess (java.lang.String p0)
	{
		n_onSuccess (p0);
	}

	private native void n_onSuccess (java.lang.String p0);

	/**
	 * Holds Java objects for the managed peer; monodroidAddReference creates the list on first
	 * use, and monodroidClearReferences empties it but does nothing if none was ever added.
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
