/*
 * Answers Flutter method-channel calls on the "wise_contact_plugin" channel: "list" returns what
 * ContactHelper.getContacts gives for the stored activity, and "permission" reports whether
 * contacts permission is held. Companion.registerWith builds the plugin, adds it as a
 * permission-result listener, stores the activity and then opens the channel with this object as
 * handler. The activity, the channel and the pending permission Result are instance state shared
 * by these steps. A "permission" call that is not granted at once stays open until
 * onRequestPermissionsResult receives request code 6789 and answers the stored Result.
 */
package app.contact;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public final class WiseContactPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {

    /**
     * The static registerWith below delegates to the registerWith of this holder.
     */
    public static final Companion Companion = new Companion(null);
    private Activity activity;
    private MethodChannel channel;
    /**
     * Holds the Result of the latest "permission" call. Each such call overwrites it, and
     * onRequestPermissionsResult answers whichever one is stored.
     */
    private MethodChannel.Result pendingResult;

    public static final void setActivity(WiseContactPlugin plugin, Activity activity) {
        plugin.activity = activity;
    }

    public static final void registerWith(PluginRegistry.Registrar registrar) {
        Companion.registerWith(registrar);
    }

    /**
     * Must run before any call can arrive, because the handler is attached only here. Calling it
     * again creates a new channel on the same name and attaches this object to it.
     */
    public final void initChannel(Context context, BinaryMessenger binaryMessenger) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(binaryMessenger, "messenger");
        this.channel = new MethodChannel(binaryMessenger, "wise_contact_plugin");
        MethodChannel channel = this.channel;
        if (channel != null) {
            channel.setMethodCallHandler(this);
        }
    }

    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String method;
        Intrinsics.checkParameterIsNotNull(methodCall, "call");
        Intrinsics.checkParameterIsNotNull(result, "result");
        method = methodCall.method;
        Object argumentsValue = methodCall.arguments;
        // Arguments that are not a Map count as absent, so every lookup below yields its default.
        if (!(argumentsValue instanceof Map)) {
            argumentsValue = null;
        }
        Map arguments = (Map) argumentsValue;
        if (method != null) {
            // Any other method falls through to notImplemented.
            switch (method) {
                // The defaults are keyword "", includeEmptyNumber true, onlyCellPhone false and
                // normalizeCellPhone false. A value of the wrong type also gets the default, so
                // {"keyword": 5} searches with an empty keyword.
                case "list": {
                    Object keywordValue;
                    Object includeEmptyNumberValue;
                    Object onlyCellPhoneValue;
                    Object normalizeCellPhoneValue;
                    ContactHelper contactHelper = ContactHelper.INSTANCE;
                    // This may still be null when setActivity was never called, and it is passed
                    // on as is.
                    Activity activity = this.activity;
                    if(arguments!= null){
                        keywordValue = arguments.get("keyword");
                    } else{
                        keywordValue = null;
                    }
                    if (!(keywordValue instanceof String)) {
                        keywordValue = null;
                    }
                    String keyword = (String) keywordValue;
                    if (keyword == null) {
                        keyword = "";
                    }
                    if(arguments!= null){
                        includeEmptyNumberValue = arguments.get("includeEmptyNumber");
                    } else{
                        includeEmptyNumberValue = null;
                    }
                    if(!(includeEmptyNumberValue instanceof Boolean)){
                        includeEmptyNumberValue = null;
                    }
                    Boolean includeEmptyNumberFlag =  (Boolean) includeEmptyNumberValue;
                    boolean includeEmptyNumber = includeEmptyNumberFlag != null ? includeEmptyNumberFlag: true;
                    if(arguments!= null){
                        onlyCellPhoneValue = arguments.get("onlyCellPhone");
                    }else{
                        onlyCellPhoneValue = null;
                    }
                    if(!(onlyCellPhoneValue instanceof Boolean)){
                        onlyCellPhoneValue = null;
                    }
                    Boolean onlyCellPhoneFlag =  (Boolean) onlyCellPhoneValue;
                    boolean onlyCellPhone = onlyCellPhoneFlag != null ? onlyCellPhoneFlag : false;
                    if(arguments!= null) {
                        normalizeCellPhoneValue = arguments.get("normalizeCellPhone");
                    }else{
                        normalizeCellPhoneValue = null;
                    }
                    if(!(normalizeCellPhoneValue instanceof Boolean)){
                        normalizeCellPhoneValue = null;
                    }
                    Boolean normalizeCellPhoneFlag   = (Boolean) normalizeCellPhoneValue;
                    boolean normalizeCellPhone = normalizeCellPhoneFlag != null ? normalizeCellPhoneFlag : false;
                    // Answers at once with whatever getContacts returns.
                    result.success(contactHelper.getContacts(activity, keyword, includeEmptyNumber, onlyCellPhone, normalizeCellPhone));
                    return;
                }
                case "permission": {
                    // Stored before the check so that a later permission callback can answer this
                    // same call.
                    this.pendingResult = result;
                    boolean granted = ContactHelper.INSTANCE.checkContactsPermission(this.activity);
                    // When the check returns false, the call is not answered here and waits for
                    // onRequestPermissionsResult.
                    if (!granted) {
                        return;
                    }
                    result.success(granted);
                    return;
                }
            }
            // Every matched case returns, so only unknown method names reach this line.
            result.notImplemented();
        } else {
            result.notImplemented();
        }
    }

    /**
     * Returns true to claim request code 6789 and false for any other code, which leaves that code
     * to other listeners.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 6789)) {
            // An empty result array means the request was cancelled, so it answers false too.
            if ((grantResults != null) && (grantResults.length == 0 || ArraysKt.contains(grantResults, PackageManager.PERMISSION_DENIED))) {
                MethodChannel.Result pendingResult = this.pendingResult;
                if (pendingResult != null) {
                    pendingResult.success(Boolean.FALSE);
                }
            } else {
                MethodChannel.Result pendingResult = this.pendingResult;
                if (pendingResult != null) {
                    pendingResult.success(Boolean.TRUE);
                }
            }
            return true;
        }
        return false;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Order matters here: the listener and activity are set before initChannel attaches the
         * handler. The not-null checks throw when the registrar has no activity or messenger,
         * before any channel exists.
         */
        public final void registerWith(PluginRegistry.Registrar registrar) {
            Intrinsics.checkParameterIsNotNull(registrar, "registrar");
            WiseContactPlugin plugin = new WiseContactPlugin();
            registrar.addRequestPermissionsResultListener(plugin);
            setActivity(plugin, registrar.activity());
            Activity activity = registrar.activity();
            Intrinsics.checkExpressionValueIsNotNull(activity, "registrar.activity()");
            BinaryMessenger messenger = registrar.messenger();
            Intrinsics.checkExpressionValueIsNotNull(messenger, "registrar.messenger()");
            plugin.initChannel(activity, messenger);
        }
    }
}
