/*
 * Handles the dashboards reply. On success it stores the NEWS dashboard in the local database and
 * saves the news date. It also parses the DRIVER_STATS dashboard into the driver's stats. Last, it
 * tells the socket client interfaces the new news count, and then hands the answer to the parent's
 * handling.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.zennodor.android.helper.ProtocolHelper;
import org.zennodor.android.holder.StatsHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;
import org.zennodor.http.holder.DashboardsData;

public class DashboardsAnswer extends SocketProxyAnswer<ContentHolder<DashboardsData>> {

    /**
     * Receives the notification tagged "DashboardsAnswer". It is not null-checked, so it must be
     * set whenever a successful reply can arrive.
     */
    private SocketClientInterfaces<String> interfaces;

    public DashboardsAnswer(Context context, SocketClientInterfaces<String> interfaces,
                            OnSuccess<BasicAnswerHolder<ContentHolder<DashboardsData>>> onSuccess,
                            OnComplete onComplete) {
        super(context, onSuccess, onComplete);
        this.interfaces = interfaces;
    }

    @Override
    public BasicAnswerHolder<ContentHolder<DashboardsData>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<DashboardsData>>>() {}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<ContentHolder<DashboardsData>> answer) {
        if (answer.isSuccess()) {
            DashboardsData dashboardsData = answer.getData().getContent();

            MainDBAdapter db = MainDBAdapter.getInstance(getContext());
            ProtocolHelper helper = new ProtocolHelper(getContext(), getDriver());
            // The count returned by writeToDBNews is written back into the data before the
            // notification below reads it, so this step must stay ahead of the notifyOnAnswered
            // call.
            dashboardsData.setNewsCount(helper.writeToDBNews(db, getNewsDashboard(dashboardsData.getDashboards())));
            helper.saveNewsDate(dashboardsData.getNewsDate());

            JsonObject jsonDashboard = getDriverStatsDashboard(dashboardsData.getDashboards());
            // If there is no DRIVER_STATS dashboard, an empty JsonObject reaches Gson, and the
            // stats holder keeps its default field values.
            getDriver().setStats(jsonBuilders.getAdapter().fromJson(jsonDashboard, StatsHolder.class));

            interfaces.notifyOnAnswered("DashboardsAnswer", dashboardsData.getNewsCount());
        }
        super.onSuccess(answer);
    }

    /**
     * Picks the first NEWS dashboard, or an empty array if there is none. Its values must be a
     * JSON array, otherwise getAsJsonArray throws IllegalStateException.
     */
    private JsonArray getNewsDashboard(List<DashboardsData.Dashboard> dashboards) {
        return dashboards.stream()
                .filter(dashboard -> dashboard.getType() == EnumConstants.DASHBOARDS.NEWS)
                .map(dashboard -> dashboard.getValues().getAsJsonArray())
                .findFirst()
                .orElse(new JsonArray());
    }

    /**
     * Picks the first DRIVER_STATS dashboard, or an empty object if there is none. Its values must
     * be a JSON object, otherwise getAsJsonObject throws.
     */
    private JsonObject getDriverStatsDashboard(List<DashboardsData.Dashboard> dashboards) {
        return dashboards.stream()
                .filter(dashboard -> dashboard.getType() == EnumConstants.DASHBOARDS.DRIVER_STATS)
                .map(dashboard -> dashboard.getValues().getAsJsonObject())
                .findFirst()
                .orElse(new JsonObject());
    }
}
