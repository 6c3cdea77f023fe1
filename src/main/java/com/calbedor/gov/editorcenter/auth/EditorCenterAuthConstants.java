/*
 * Defines the string keys that name permission points, grouped under three roots: web, app and
 * weixin. Each full key is a dot-separated path of root, stage and action, so a shorter key such
 * as "web.daibian" is a prefix of every key beneath it. The KEY_ suffixes begin with a dot, so
 * appending one to a stage key yields a full key: "web.channel" plus KEY_ADDFAVORITE gives
 * "web.channel.addfavorite", which equals WEB_CHANNEL_ADDFAVORITE. All fields are public static
 * final String literals, which Java inlines into the classes that read them, so a changed value
 * reaches those classes only after they are recompiled.
 */
package com.calbedor.gov.editorcenter.auth;

/**
 * 权限点-常量
 *
 */
public class EditorCenterAuthConstants {

  /**
   * Holds only constants, and the outer class declares nothing else, so callers refer to keys as
   * EditorCenterAuthConstants.OprKeys.NAME. The set of actions differs by root and by stage, so a
   * key built by concatenation is valid only where a full constant with the same value exists.
   */
  public static class OprKeys {

    /**
     * The leading dot is part of the value. Appending it to a stage key that already ends in a dot
     * would give a double dot, and no constant here contains one.
     */
    public final static String KEY_ADDSUBSCRIBE = ".addsubscribe";

    public final static String KEY_REMOVESUBSCRIBE = ".removesubscribe";

    public final static String KEY_ADDFAVORITE = ".addfavorite";

    public final static String KEY_REMOVEFAVORITE = ".removefavorite";

    /**
     * Appended to a stage key that has a remove action, as in "web.daibian" + ".remove" =
     * "web.daibian.remove" (WEB_DAIBIAN_REMOVE). None of the three yifa stages has a remove key,
     * so the same concatenation with a yifa prefix matches no constant.
     */
    public final static String KEY_REMOVE = ".remove";

    /**
     * With "web.recyclebin" or "app.recyclebin" this yields the full erase key.
     * "weixin.recyclebin" + ".erase" matches no constant, because the weixin recycle bin splits
     * erase into erasesucai and erasewxmsg.
     */
    public final static String KEY_ERASE = ".erase";

    /**
     * Follows the same rule as KEY_ERASE: it completes the web and app recycle bin keys but not
     * the weixin one.
     */
    public final static String KEY_RESTORE = ".restore";

    public final static String KEY_EXPORT = ".export";

    // ------------web--------------------

    public final static String WEB = "web";

    /**
     * Stage key for the web root and prefix of every WEB_DAIBIAN_ action key. The stages daibian,
     * daishen, daiqian, yifa, timedpublish and recyclebin recur under app and weixin. The channel
     * stage appears only under web and app, and weixin adds sucai.
     */
    public final static String WEB_DAIBIAN = "web.daibian";

    /**
     * No other stage has a create key apart from app.daibian and weixin.sucai.
     */
    public final static String WEB_DAIBIAN_CREATE = "web.daibian.create";

    public final static String WEB_DAIBIAN_MODIFY = "web.daibian.modify";

    public final static String WEB_DAIBIAN_SONGSHEN = "web.daibian.songshen";

    public final static String WEB_DAIBIAN_SONGQIAN = "web.daibian.songqian";

    public final static String WEB_DAIBIAN_PUBLISH = "web.daibian.publish";

    public final static String WEB_DAIBIAN_TIMINGPUBLISH = "web.daibian.timingpublish";

    public final static String WEB_DAIBIAN_MOVE = "web.daibian.move";

    public final static String WEB_DAIBIAN_REMOVE = "web.daibian.remove";

    public final static String WEB_DAIBIAN_QUOTE = "web.daibian.quote";

    public final static String WEB_DAIBIAN_MIRROR = "web.daibian.mirror";

    public final static String WEB_DAIBIAN_COPY = "web.daibian.copy";

    /**
     * Import exists only under the daibian stage of web and app.
     */
    public final static String WEB_DAIBIAN_IMPORT = "web.daibian.import";

    public final static String WEB_DAIBIAN_PREVIEW = "web.daibian.preview";

    public final static String WEB_DAIBIAN_PUSH = "web.daibian.push";

    public final static String WEB_DAIBIAN_DISTRIBUTE = "web.daibian.distribute";

    /**
     * Compared with daibian, this stage adds untread and lacks create, import and songshen.
     */
    public final static String WEB_DAISHEN = "web.daishen";

    public final static String WEB_DAISHEN_MODIFY = "web.daishen.modify";

    public final static String WEB_DAISHEN_SONGQIAN = "web.daishen.songqian";

    public final static String WEB_DAISHEN_PUBLISH = "web.daishen.publish";

    public final static String WEB_DAISHEN_TIMINGPUBLISH = "web.daishen.timingpublish";

    public final static String WEB_DAISHEN_MOVE = "web.daishen.move";

    public final static String WEB_DAISHEN_REMOVE = "web.daishen.remove";

    public final static String WEB_DAISHEN_QUOTE = "web.daishen.quote";

    public final static String WEB_DAISHEN_MIRROR = "web.daishen.mirror";

    public final static String WEB_DAISHEN_COPY = "web.daishen.copy";

    public final static String WEB_DAISHEN_PREVIEW = "web.daishen.preview";

    public final static String WEB_DAISHEN_UNTREAD = "web.daishen.untread";

    public final static String WEB_DAISHEN_PUSH = "web.daishen.push";

    public final static String WEB_DAISHEN_DISTRIBUTE = "web.daishen.distribute";

    /**
     * Web daiqian has neither songshen nor songqian. It keeps modify, move, quote, mirror and
     * copy, which APP_DAIQIAN lacks.
     */
    public final static String WEB_DAIQIAN = "web.daiqian";

    public final static String WEB_DAIQIAN_MODIFY = "web.daiqian.modify";

    public final static String WEB_DAIQIAN_PUBLISH = "web.daiqian.publish";

    public final static String WEB_DAIQIAN_TIMINGPUBLISH = "web.daiqian.timingpublish";

    public final static String WEB_DAIQIAN_MOVE = "web.daiqian.move";

    public final static String WEB_DAIQIAN_REMOVE = "web.daiqian.remove";

    public final static String WEB_DAIQIAN_QUOTE = "web.daiqian.quote";

    public final static String WEB_DAIQIAN_MIRROR = "web.daiqian.mirror";

    public final static String WEB_DAIQIAN_COPY = "web.daiqian.copy";

    public final static String WEB_DAIQIAN_PREVIEW = "web.daiqian.preview";

    public final static String WEB_DAIQIAN_UNTREAD = "web.daiqian.untread";

    public final static String WEB_DAIQIAN_PUSH = "web.daiqian.push";

    public final static String WEB_DAIQIAN_DISTRIBUTE = "web.daiqian.distribute";

    /**
     * Withdraw appears only under the yifa stages of all three roots, and sort and top only under
     * web.yifa and app.yifa. No yifa stage has modify, remove or publish.
     */
    public final static String WEB_YIFA = "web.yifa";

    public final static String WEB_YIFA_MOVE = "web.yifa.move";

    public final static String WEB_YIFA_QUOTE = "web.yifa.quote";

    public final static String WEB_YIFA_MIRROR = "web.yifa.mirror";

    public final static String WEB_YIFA_COPY = "web.yifa.copy";

    public final static String WEB_YIFA_PREVIEW = "web.yifa.preview";

    public final static String WEB_YIFA_WITHDRAW = "web.yifa.withdraw";

    public final static String WEB_YIFA_SORT = "web.yifa.sort";

    public final static String WEB_YIFA_TOP = "web.yifa.top";

    public final static String WEB_YIFA_PUSH = "web.yifa.push";

    public final static String WEB_YIFA_DISTRIBUTE = "web.yifa.distribute";

    /**
     * Holds two actions, modifytime and cancel. These are separate keys from the timingpublish
     * actions kept under each editing stage.
     */
    public final static String WEB_TIMEDPUBLISH = "web.timedpublish";

    public final static String WEB_TIMEDPUBLISH_MODIFYTIME = "web.timedpublish.modifytime";

    public final static String WEB_TIMEDPUBLISH_CANCEL = "web.timedpublish.cancel";

    public final static String WEB_RECYCLEBIN = "web.recyclebin";

    public final static String WEB_RECYCLEBIN_ERASE = "web.recyclebin.erase";

    public final static String WEB_RECYCLEBIN_RESTORE = "web.recyclebin.restore";

    /**
     * Its four actions match the four subscribe and favorite suffixes exactly, so "web.channel" +
     * KEY_ADDSUBSCRIBE gives WEB_CHANNEL_ADDSUBSCRIBE.
     */
    public final static String WEB_CHANNEL = "web.channel";

    public final static String WEB_CHANNEL_ADDFAVORITE = "web.channel.addfavorite";

    public final static String WEB_CHANNEL_REMOVEFAVORITE = "web.channel.removefavorite";

    public final static String WEB_CHANNEL_ADDSUBSCRIBE = "web.channel.addsubscribe";

    public final static String WEB_CHANNEL_REMOVESUBSCRIBE = "web.channel.removesubscribe";

    // ------------app--------------------

    public final static String APP = "app";

    /**
     * The app daibian stage repeats the fifteen web daibian actions one for one, so APP_DAIBIAN_X
     * differs from WEB_DAIBIAN_X only in its first segment.
     */
    public final static String APP_DAIBIAN = "app.daibian";

    public final static String APP_DAIBIAN_CREATE = "app.daibian.create";

    public final static String APP_DAIBIAN_MODIFY = "app.daibian.modify";

    public final static String APP_DAIBIAN_SONGSHEN = "app.daibian.songshen";

    public final static String APP_DAIBIAN_SONGQIAN = "app.daibian.songqian";

    public final static String APP_DAIBIAN_PUBLISH = "app.daibian.publish";

    public final static String APP_DAIBIAN_TIMINGPUBLISH = "app.daibian.timingpublish";

    public final static String APP_DAIBIAN_MOVE = "app.daibian.move";

    public final static String APP_DAIBIAN_REMOVE = "app.daibian.remove";

    public final static String APP_DAIBIAN_QUOTE = "app.daibian.quote";

    public final static String APP_DAIBIAN_MIRROR = "app.daibian.mirror";

    public final static String APP_DAIBIAN_COPY = "app.daibian.copy";

    public final static String APP_DAIBIAN_IMPORT = "app.daibian.import";

    public final static String APP_DAIBIAN_PREVIEW = "app.daibian.preview";

    public final static String APP_DAIBIAN_PUSH = "app.daibian.push";

    public final static String APP_DAIBIAN_DISTRIBUTE = "app.daibian.distribute";

    /**
     * Has the same thirteen actions as WEB_DAISHEN, though declared in a different order;
     * declaration order has no effect on these constants.
     */
    public final static String APP_DAISHEN = "app.daishen";

    public final static String APP_DAISHEN_MODIFY = "app.daishen.modify";

    public final static String APP_DAISHEN_SONGQIAN = "app.daishen.songqian";

    public final static String APP_DAISHEN_REMOVE = "app.daishen.remove";

    public final static String APP_DAISHEN_PUBLISH = "app.daishen.publish";

    public final static String APP_DAISHEN_TIMINGPUBLISH = "app.daishen.timingpublish";

    public final static String APP_DAISHEN_MOVE = "app.daishen.move";

    public final static String APP_DAISHEN_QUOTE = "app.daishen.quote";

    /**
     * APP_DAISHEN_MIRROR holds "app.daishen.mirror", a permission point separate from
     * APP_DAISHEN_QUOTE.
     */
    public final static String APP_DAISHEN_MIRROR = "app.daishen.mirror";

    public final static String APP_DAISHEN_COPY = "app.daishen.copy";

    public final static String APP_DAISHEN_PREVIEW = "app.daishen.preview";

    public final static String APP_DAISHEN_UNTREAD = "app.daishen.untread";

    public final static String APP_DAISHEN_PUSH = "app.daishen.push";

    public final static String APP_DAISHEN_DISTRIBUTE = "app.daishen.distribute";

    /**
     * App daiqian has only remove, timingpublish, publish, untread, preview, push and distribute.
     * Building "app.daiqian.modify" from parts yields a string that no constant defines.
     */
    public final static String APP_DAIQIAN = "app.daiqian";

    public final static String APP_DAIQIAN_REMOVE = "app.daiqian.remove";

    public final static String APP_DAIQIAN_TIMINGPUBLISH = "app.daiqian.timingpublish";

    public final static String APP_DAIQIAN_PUBLISH = "app.daiqian.publish";

    public final static String APP_DAIQIAN_UNTREAD = "app.daiqian.untread";

    public final static String APP_DAIQIAN_PREVIEW = "app.daiqian.preview";

    public final static String APP_DAIQIAN_PUSH = "app.daiqian.push";

    public final static String APP_DAIQIAN_DISTRIBUTE = "app.daiqian.distribute";

    /**
     * Has the same ten actions as WEB_YIFA.
     */
    public final static String APP_YIFA = "app.yifa";

    public final static String APP_YIFA_WITHDRAW = "app.yifa.withdraw";

    public final static String APP_YIFA_MOVE = "app.yifa.move";

    public final static String APP_YIFA_QUOTE = "app.yifa.quote";

    public final static String APP_YIFA_MIRROR = "app.yifa.mirror";

    public final static String APP_YIFA_COPY = "app.yifa.copy";

    public final static String APP_YIFA_PREVIEW = "app.yifa.preview";

    public final static String APP_YIFA_SORT = "app.yifa.sort";

    public final static String APP_YIFA_TOP = "app.yifa.top";

    public final static String APP_YIFA_PUSH = "app.yifa.push";

    public final static String APP_YIFA_DISTRIBUTE = "app.yifa.distribute";

    public final static String APP_TIMEDPUBLISH = "app.timedpublish";

    public final static String APP_TIMEDPUBLISH_MODIFYTIME = "app.timedpublish.modifytime";

    public final static String APP_TIMEDPUBLISH_CANCEL = "app.timedpublish.cancel";

    public final static String APP_RECYCLEBIN = "app.recyclebin";

    public final static String APP_RECYCLEBIN_ERASE = "app.recyclebin.erase";

    public final static String APP_RECYCLEBIN_RESTORE = "app.recyclebin.restore";

    public final static String APP_CHANNEL = "app.channel";

    public final static String APP_CHANNEL_ADDFAVORITE = "app.channel.addfavorite";

    public final static String APP_CHANNEL_REMOVEFAVORITE = "app.channel.removefavorite";

    public final static String APP_CHANNEL_ADDSUBSCRIBE = "app.channel.addsubscribe";

    public final static String APP_CHANNEL_REMOVESUBSCRIBE = "app.channel.removesubscribe";

    // -----------weixin------------

    public final static String WEIXIN = "weixin";

    /**
     * The sucai stage exists only under weixin and is the only stage with view and zuban keys.
     */
    public final static String WEIXIN_SUCAI = "weixin.sucai";

    public final static String WEIXIN_SUCAI_CREATE = "weixin.sucai.create";

    public final static String WEIXIN_SUCAI_MODIFY = "weixin.sucai.modify";

    public final static String WEIXIN_SUCAI_REMOVE = "weixin.sucai.remove";

    public final static String WEIXIN_SUCAI_PREVIEW = "weixin.sucai.preview";

    public final static String WEIXIN_SUCAI_VIEW = "weixin.sucai.view";

    public final static String WEIXIN_SUCAI_ZUBAN = "weixin.sucai.zuban";

    /**
     * Weixin daibian has no create, move, quote, mirror, copy, import, push or distribute key; in
     * this root the create key sits under sucai instead.
     */
    public final static String WEIXIN_DAIBIAN = "weixin.daibian";

    public final static String WEIXIN_DAIBIAN_MODIFY = "weixin.daibian.modify";

    public final static String WEIXIN_DAIBIAN_SONGSHEN = "weixin.daibian.songshen";

    public final static String WEIXIN_DAIBIAN_SONGQIAN = "weixin.daibian.songqian";

    public final static String WEIXIN_DAIBIAN_REMOVE = "weixin.daibian.remove";

    public final static String WEIXIN_DAIBIAN_PUBLISH = "weixin.daibian.publish";

    public final static String WEIXIN_DAIBIAN_TIMINGPUBLISH = "weixin.daibian.timingpublish";

    public final static String WEIXIN_DAIBIAN_PREVIEW = "weixin.daibian.preview";

    /**
     * Weixin daishen has seven actions, the web set without move, quote, mirror, copy, push and
     * distribute.
     */
    public final static String WEIXIN_DAISHEN = "weixin.daishen";

    public final static String WEIXIN_DAISHEN_MODIFY = "weixin.daishen.modify";

    public final static String WEIXIN_DAISHEN_SONGQIAN = "weixin.daishen.songqian";

    public final static String WEIXIN_DAISHEN_REMOVE = "weixin.daishen.remove";

    public final static String WEIXIN_DAISHEN_PUBLISH = "weixin.daishen.publish";

    public final static String WEIXIN_DAISHEN_TIMINGPUBLISH = "weixin.daishen.timingpublish";

    public final static String WEIXIN_DAISHEN_PREVIEW = "weixin.daishen.preview";

    public final static String WEIXIN_DAISHEN_UNTREAD = "weixin.daishen.untread";

    public final static String WEIXIN_DAIQIAN = "weixin.daiqian";

    public final static String WEIXIN_DAIQIAN_MODIFY = "weixin.daiqian.modify";

    public final static String WEIXIN_DAIQIAN_REMOVE = "weixin.daiqian.remove";

    public final static String WEIXIN_DAIQIAN_TIMINGPUBLISH = "weixin.daiqian.timingpublish";

    public final static String WEIXIN_DAIQIAN_PUBLISH = "weixin.daiqian.publish";

    public final static String WEIXIN_DAIQIAN_UNTREAD = "weixin.daiqian.untread";

    public final static String WEIXIN_DAIQIAN_PREVIEW = "weixin.daiqian.preview";

    /**
     * Weixin yifa has only withdraw and preview.
     */
    public final static String WEIXIN_YIFA = "weixin.yifa";

    public final static String WEIXIN_YIFA_WITHDRAW = "weixin.yifa.withdraw";
    
    public final static String WEIXIN_YIFA_PREVIEW = "weixin.yifa.preview";

    public final static String WEIXIN_TIMEDPUBLISH = "weixin.timedpublish";

    public final static String WEIXIN_TIMEDPUBLISH_MODIFYTIME = "weixin.timedpublish.modifytime";

    public final static String WEIXIN_TIMEDPUBLISH_CANCEL = "weixin.timedpublish.cancel";

    public final static String WEIXIN_RECYCLEBIN = "weixin.recyclebin";

    /**
     * The weixin recycle bin keys carry the item kind, sucai or wxmsg, inside the action segment.
     * For this reason the plain KEY_ERASE and KEY_RESTORE suffixes do not produce them.
     */
    public final static String WEIXIN_RECYCLEBIN_ERASESUCAI = "weixin.recyclebin.erasesucai";

    public final static String WEIXIN_RECYCLEBIN_RESTORESUCAI = "weixin.recyclebin.restoresucai";

    public final static String WEIXIN_RECYCLEBIN_ERASEWXMSG = "weixin.recyclebin.erasewxmsg";

    public final static String WEIXIN_RECYCLEBIN_RESTOREWXMSG = "weixin.recyclebin.restorewxmsg";

  }
}
