package org.zennodor.http.holder;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.constants.EnumConstants;

import lombok.Getter;
import lombok.Setter;

/**
 * Dashboards content: the dashboards, the count of new news and the date of the latest news
 * (epoch ms, null when none).
 */
@Getter
public class DashboardsData {
    private List<Dashboard> dashboards = new ArrayList<>();
    @Setter
    private long newsCount;
    private Long newsDate;

    /**
     * One dashboard: NEWS values are an array of news, DRIVER_STATS values an object.
     */
    @Getter
    public static class Dashboard {
        private EnumConstants.DASHBOARDS type;
        private JsonElement values;
    }
}
