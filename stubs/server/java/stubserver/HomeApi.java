// Part of the stand-in for the shop's server: the home pager, side-menu channels, sale lists and
// the user's collected sales.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class HomeApi {

    private HomeApi() {
    }

    static void register() {
        Routes.add("appnavigation", HomeApi::navigation);
        Routes.add("fenleraChannel", HomeApi::channels);
        Routes.add("fenleraActList", HomeApi::actList);
        Routes.add("fenleraChannelActivity", HomeApi::channelActivity);
        Routes.add("addCollection", HomeApi::addCollection);
        Routes.add("delCollection", HomeApi::delCollection);
        Routes.add("queryCollection", HomeApi::queryCollection);
    }

    /** A sale as the list beans read it (ActListItemBean; every value a string). */
    static JsonObject item(State s, Act a, User u, int picw, int pich) {
        return Json.obj("activityid", a.id, "activityname", a.name, "brandcnname", a.brand,
                "brandpic", State.img(a.id + "_brand", 160, 80),
                "pic", State.img(a.id, picw > 0 ? picw : 720, pich > 0 ? pich : 400),
                "salesinfo", a.salesInfo, "t0", a.t0, "t1", a.t1, "t2", a.t2,
                "starttime", String.valueOf(a.start), "endtime", String.valueOf(a.end),
                "iscollect", s.collected(u, a.id) ? "1" : "0", "type", a.type, "url", a.url, "channelid", a.channelId);
    }

    /** A group of sales (ActListBean). */
    static JsonObject group(String desc, long updateTime, boolean evening, JsonArray list) {
        return Json.obj("bannerpic", "", "desc", desc, "updatetime", String.valueOf(updateTime),
                "eveningshow", evening ? "1" : "0", "list", list);
    }

    /** appnavigation: the tabs of the home pager and the static banner. */
    static Reply navigation(Req r, State s) {
        JsonArray list = new JsonArray();
        for (NavTab t : s.tabs) {
            list.add(Json.obj("tabId", t.id, "name", t.name, "type", t.type, "link", t.link));
        }
        JsonObject banner = Json.obj("url", s.bannerUrl, "isDisplay", s.bannerDisplay, "endTime", String.valueOf(s.bannerEnd));
        return Reply.ok(Json.obj("systime", String.valueOf(s.now()), "list", list, "staticAct", banner));
    }

    /** fenleraChannel: the side-menu channels by sortno. */
    static Reply channels(Req r, State s) {
        List<Channel> sorted = new ArrayList<>(s.channels);
        sorted.sort(Comparator.comparingInt(c -> c.sortno));
        JsonArray list = new JsonArray();
        for (Channel c : sorted) {
            if (c.status == 1) {
                list.add(Json.obj("id", c.id, "name", c.name, "icon", State.img("channel_" + c.id, 64, 64),
                        "sortno", c.sortno, "status", c.status, "createdate", c.createdate, "type", c.type, "url", c.url));
            }
        }
        return Reply.ok(Json.obj("list", list));
    }

    /**
     * fenleraActList: tabid, userid ("null" when logged out). Sales of the tab not yet ended, in
     * two groups (on sale / starting soon), topic sales in the carousel.
     */
    static Reply actList(Req r, State s) {
        NavTab tab = null;
        for (NavTab t : s.tabs) {
            if (t.id.equals(r.p("tabid"))) {
                tab = t;
            }
        }
        if (tab == null) {
            throw ApiError.fail("栏目不存在");
        }
        User u = s.optionalUser(r);
        long now = s.now();
        List<Act> started = new ArrayList<>();
        List<Act> upcoming = new ArrayList<>();
        JsonArray topic = new JsonArray();
        for (Act a : s.acts.values()) {
            if (!a.tabs.contains(tab.id) || a.ended(now)) {
                continue;
            }
            if (a.topic) {
                if (a.started(now)) {
                    topic.add(item(s, a, u, 720, 424));
                }
            } else if (a.started(now) && !"upcoming".equals(tab.show)) {
                started.add(a);
            } else if (!a.started(now) && !"started".equals(tab.show)) {
                upcoming.add(a);
            }
        }
        started.sort(Comparator.comparingLong((Act a) -> a.start).reversed());
        upcoming.sort(Comparator.comparingLong(a -> a.start));
        JsonArray groups = new JsonArray();
        if (!started.isEmpty()) {
            JsonArray list = new JsonArray();
            long next = Long.MAX_VALUE;
            for (Act a : started) {
                list.add(item(s, a, u, 0, 0));
                next = Math.min(next, a.end);
            }
            groups.add(group("正在热卖", next, false, list));
        }
        if (!upcoming.isEmpty()) {
            JsonArray list = new JsonArray();
            for (Act a : upcoming) {
                list.add(item(s, a, u, 0, 0));
            }
            groups.add(group("即将开始", upcoming.get(0).start, true, list));
        }
        return Reply.ok(Json.obj("systime", String.valueOf(now), "tmrupdatetime", String.valueOf(tomorrowTen(now)),
                "activity", groups, "topic", topic));
    }

    /** 10:00 of the next day, local time: when tomorrow's sales are put up. */
    static long tomorrowTen(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** fenleraChannelActivity: cateid, gender, pageindex, pagesize, picw, pich, userid. */
    static Reply channelActivity(Req r, State s) {
        Channel ch = null;
        for (Channel c : s.channels) {
            if (c.id.equals(r.p("cateid"))) {
                ch = c;
            }
        }
        if (ch == null) {
            throw ApiError.fail("频道不存在");
        }
        User u = s.optionalUser(r);
        long now = s.now();
        List<Act> acts = new ArrayList<>();
        for (Act a : s.acts.values()) {
            if (a.channels.contains(ch.id) && !a.ended(now)) {
                acts.add(a);
            }
        }
        acts.sort(Comparator.comparingLong(a -> a.start));
        int size = Math.max(1, r.i("pagesize", 10));
        int index = Math.max(1, r.i("pageindex", 1));
        JsonArray list = new JsonArray();
        int from = (index - 1) * size;
        for (int i = from; i < Math.min(acts.size(), from + size); i++) {
            list.add(item(s, acts.get(i), u, r.i("picw", 0), r.i("pich", 0)));
        }
        return Reply.ok(Json.obj("Isnextpage", from + size < acts.size() ? "1" : "0", "channel", ch.name,
                "chid", ch.id, "systime", String.valueOf(now), "list", list));
    }

    /** addCollection: userId, sessionid, activityId. */
    static Reply addCollection(Req r, State s) {
        User u = s.sessionUser(r);
        Act a = s.acts.get(r.p("activityId"));
        if (a == null) {
            throw ApiError.fail("活动不存在");
        }
        if (a.ended(s.now())) {
            throw ApiError.fail("活动已结束");
        }
        s.collectionOf(u.id).putIfAbsent(a.id, s.now());
        return Reply.ok(new JsonObject(), "收藏成功");
    }

    /** delCollection: userId, sessionid, activityId. */
    static Reply delCollection(Req r, State s) {
        User u = s.sessionUser(r);
        if (s.collectionOf(u.id).remove(r.p("activityId")) == null) {
            throw ApiError.fail("未收藏该活动");
        }
        return Reply.ok(new JsonObject(), "已取消收藏");
    }

    /**
     * queryCollection: userId, sessionid, [startTime], [endTime] (ms: sales starting between),
     * type, pageIndex, pageSize, picw, pich. Groups: starting soon, on sale, ended.
     */
    static Reply queryCollection(Req r, State s) {
        User u = s.sessionUser(r);
        long now = s.now();
        long from = parseLong(r.p("startTime"), Long.MIN_VALUE);
        long to = parseLong(r.p("endTime"), Long.MAX_VALUE);
        List<Act> acts = new ArrayList<>();
        for (Map.Entry<String, Long> e : s.collectionOf(u.id).entrySet()) {
            Act a = s.acts.get(e.getKey());
            if (a != null && a.start >= from && a.start <= to) {
                acts.add(a);
            }
        }
        acts.sort(Comparator.comparingInt((Act a) -> a.ended(now) ? 2 : a.started(now) ? 1 : 0)
                .thenComparingLong(a -> a.start));
        int size = Math.max(1, r.i("pageSize", 100));
        int index = Math.max(1, r.i("pageIndex", 1));
        int first = (index - 1) * size;
        List<Act> page = acts.subList(Math.min(first, acts.size()), Math.min(first + size, acts.size()));
        JsonArray soon = new JsonArray();
        JsonArray on = new JsonArray();
        JsonArray ended = new JsonArray();
        long soonNext = Long.MAX_VALUE;
        long onNext = Long.MAX_VALUE;
        for (Act a : page) {
            JsonObject it = item(s, a, u, r.i("picw", 0), r.i("pich", 0));
            if (a.ended(now)) {
                ended.add(it);
            } else if (a.started(now)) {
                on.add(it);
                onNext = Math.min(onNext, a.end);
            } else {
                soon.add(it);
                soonNext = Math.min(soonNext, a.start);
            }
        }
        JsonArray groups = new JsonArray();
        if (soon.size() > 0) {
            groups.add(group("即将开始", soonNext, true, soon));
        }
        if (on.size() > 0) {
            groups.add(group("正在进行", onNext, false, on));
        }
        if (ended.size() > 0) {
            groups.add(group("已结束", now, false, ended));
        }
        return Reply.ok(Json.obj("group", groups));
    }

    private static long parseLong(String v, long def) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
