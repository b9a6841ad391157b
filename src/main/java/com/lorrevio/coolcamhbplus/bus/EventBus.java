/*
 * Wraps the org.simple.eventbus library's default bus behind a lazily created singleton of its
 * own. Each method ignores a null argument and forwards to the library's default bus; register and
 * unregister also log the subscriber through LogUtil.e. Both post overloads send the event without
 * a tag.
 */
package com.lorrevio.coolcamhbplus.bus;

public class EventBus {
    /**
     * 默认EventBus, Post事件发送到所有Subscriber
     */
    private static EventBus sDefaultBus;

    public static EventBus getDefault() {
        if (sDefaultBus == null) {
            synchronized (EventBus.class) {
                // Checked again inside the lock so that two threads passing the first test
                // together create only one instance.
                if (sDefaultBus == null) {
                    sDefaultBus = new EventBus();
                }
            }
        }
        return sDefaultBus;
    }

    /**
     * 订阅消息
     *
     */
    public void register(Object subcriber) {
        if (subcriber == null) {
            return;
        }

        LogUtil.e("register====" + subcriber);
        org.simple.eventbus.EventBus.getDefault().register(subcriber);
    }

    /**
     * 取消订阅
     *
     */
    public void unregister(Object subcriber) {
        if (subcriber == null) {
            return;
        }
        LogUtil.e("unregister====" + subcriber);
        org.simple.eventbus.EventBus.getDefault().unregister(subcriber);
    }

    /**
     * 无Tag发送消息
     *
     */
    public void post(Object event) {
        if (event == null) {
            return;
        }
        org.simple.eventbus.EventBus.getDefault().post(event);
    }

    /**
     * Post事件, tag参数未使用, 事件按无Tag方式发送
     *
     * @param event 待发送事件
     * @param tag   未使用
     */
    public void post(Object event, String tag) {
        if (event == null) {
            return;
        }
        org.simple.eventbus.EventBus.getDefault().post(event);
    }
}
