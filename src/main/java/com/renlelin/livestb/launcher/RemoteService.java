package com.renlelin.livestb.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renlelin.livestb.launcher.service.RemoteServiceDelegate;
import com.renlelin.livestb.launcher.util.LiveLog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bound service whose binder answers cross-process queries by forwarding to a delegate set after
 * creation; until setDelegate runs, every query returns a fixed fallback.
 */
public final class RemoteService extends Service {
    public static final int $stable = 8;

    /**
     * Null until setDelegate is called; each binder method reads it afresh, so a delegate set
     * after binding is picked up by binders already handed out.
     */
    private RemoteServiceDelegate delegate;
    private final String tag = "RemoteService";

    /**
     * Binder methods run on binder threads, so they may race with setDelegate; each copies the
     * field to a local before the null check.
     */
    public final class RemoteServiceBinder extends IRemoteService.Stub {
        public RemoteServiceBinder() {
        }

        public final RemoteService getService() {
            return RemoteService.this;
        }

        @Override
        public boolean isSocketConnected() {
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // Reports false while no delegate is set.
            return delegate != null ? delegate.isSocketConnected() : false;
        }

        @Override
        public String loadChannels() {
            String it;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // Falls back to an empty JSON array when there is no delegate or it has no channels.
            return (delegate == null || (it = delegate.getChannelsJson()) == null) ? "[]" : it;
        }

        @Override
        public String loadClientInfo() {
            LiveLog liveLog = LiveLog.INSTANCE;
            String tag = RemoteService.this.tag;
            // The delegate is read and getDeviceInfo called once for the log and again for the
            // result, so the two values may differ.
            StringBuilder append = new StringBuilder("onLoadClientInfo ");
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            liveLog.debug(tag, append.append(delegate != null ? delegate.getDeviceInfo() : null).toString());
            RemoteServiceDelegate currentDelegate = RemoteService.this.delegate;
            if (currentDelegate != null) {
                String deviceInfo = currentDelegate.getDeviceInfo();
                return deviceInfo == null ? "{}" : deviceInfo;
            }
            return "{}";
        }

        @Override
        public String loadConfiguration() {
            String it;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return (delegate == null || (it = delegate.getConfigurationJson()) == null) ? "{}" : it;
        }

        @Override
        public String loadCurrentCountry() {
            String it;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // Falls back to "XX" when the country is not known.
            return (delegate == null || (it = delegate.getCurrentCountry()) == null) ? "XX" : it;
        }

        @Override
        public String loadFavorites() {
            String it;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return (delegate == null || (it = delegate.getFavoritesJson()) == null) ? "[]" : it;
        }

        @Override
        public String loadUserSetting() {
            LiveLog liveLog = LiveLog.INSTANCE;
            String tag = RemoteService.this.tag;
            StringBuilder append = new StringBuilder("loadUserSetting ");
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            liveLog.debug(tag, append.append(delegate != null ? delegate.getUserSetting() : null).toString());
            RemoteServiceDelegate currentDelegate = RemoteService.this.delegate;
            if (currentDelegate != null) {
                String userSetting = currentDelegate.getUserSetting();
                return userSetting == null ? "{}" : userSetting;
            }
            return "{}";
        }

        @Override
        public String loadWhiteLabel() {
            String it;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return (delegate == null || (it = delegate.getWhiteLabel()) == null) ? "{}" : it;
        }

        @Override
        public void saveFavorites(String json) {
            // A null json from a caller throws here before the delegate is reached.
            Intrinsics.checkNotNullParameter(json, "json");
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // With no delegate the favorites are dropped silently.
            if (delegate != null) {
                delegate.updateFavorites(json);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        LiveLog liveLog = LiveLog.INSTANCE;
        String tag = this.tag;
        Intrinsics.checkNotNullExpressionValue(tag, "tag");
        liveLog.debug(tag, "onBind with intent: " + intent);
        // Each bind creates a new binder, but all of them read the same delegate field.
        return new RemoteServiceBinder();
    }

    public final void setDelegate(RemoteServiceDelegate serviceDelegate) {
        Intrinsics.checkNotNullParameter(serviceDelegate, "serviceDelegate");
        this.delegate = serviceDelegate;
    }
}
