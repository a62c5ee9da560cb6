/*
 * Precomputed EventBus subscriber index. It maps each listed subscriber class to the method names,
 * event types and thread modes of its handlers, so the bus can look them up without scanning the
 * class. A static block fills one map for three classes, and getSubscriberInfo returns the entry
 * for a class or null for an unlisted one.
 */
package com.zalvizo.panosphere.events;

import com.zalvizo.panosphere.CardboardPanoramaActivity;
import com.zalvizo.panosphere.PanoSphereActivity;
import com.zalvizo.panosphere.services.cast.TurnMeCastPresentation;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** Index of the EventBus subscriber methods. */
public class EventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument lets the bus also check superclasses. Each method-name string must
        // match the subscriber's method exactly, or that handler is not found through this index.
        putIndex(new SimpleSubscriberInfo(CardboardPanoramaActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onErrorMessageEvent", ErrorMessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTitleEvent", TitleEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PanoSphereActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onWarningMessageEvent", WarningMessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onErrorMessageEvent", ErrorMessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTitleEvent", TitleEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCastPresentationEvent", CastPresentationEvent.class, ThreadMode.MAIN),
        }));

        // The ViewMatrixEvent and ZoomEvent entries give no thread mode, so they use EventBus's
        // default POSTING mode and run on the posting thread.
        putIndex(new SimpleSubscriberInfo(TurnMeCastPresentation.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTitleEvent", TitleEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onStartedLoadingEvent", StartLoadingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPartialTextureEvent", PartialTextureEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onViewMatrixEvent", ViewMatrixEvent.class),
            new SubscriberMethodInfo("onZoomEvent", ZoomEvent.class),
        }));
    }

    private static void putIndex(SubscriberInfo info) {
        // Keyed by subscriber class, so a second entry for the same class would replace the first.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Both branches return the lookup result: the entry, or null for an unlisted class.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
