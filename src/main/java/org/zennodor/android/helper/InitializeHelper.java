/*
 * Applies a server initialization payload to local storage and to the driver. When "needData" is
 * true, the reason lists, attributes and config entries are rewritten in MainDBAdapter. The static
 * attributes and Configs are then reloaded from those same tables, so each reload must follow its
 * write. After that, if "driverInfo" is present, ProtocolHelper copies driver details, cars,
 * taximeters and the penalty onto the DriverHolder. The login state and the status code passed in
 * decide how much of that is copied.
 */
package org.zennodor.android.helper;

import static com.prilevel.androidtools.tools.JsonFunctions.getBoolean;
import static com.prilevel.androidtools.tools.JsonFunctions.getInt;
import static com.prilevel.androidtools.tools.JsonFunctions.getJsonArray;
import static com.prilevel.androidtools.tools.JsonFunctions.getJsonObject;
import static com.prilevel.androidtools.tools.JsonFunctions.getLong;
import static com.prilevel.androidtools.tools.JsonFunctions.getString;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.zennodor.Configs;
import org.zennodor.StatusCodes;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.db.MainDBAdapter;

public class InitializeHelper {
    private Context  context;
    private DriverHolder driver;
    private JsonObject jsonObject;

    public InitializeHelper(Context context, JsonObject jsonObject, DriverHolder driver) {
        this.context = context;
        this.jsonObject = jsonObject;
        this.driver = driver;
    }

    public void initialize(int status) {
        final ProtocolHelper protocolHelper = new ProtocolHelper(context, driver);
        if (getBoolean(jsonObject, "needData")) {
            MainDBAdapter mainDBAdapter = MainDBAdapter.getInstance(context);
            writeToDBCancelReason(mainDBAdapter);
            writeToDBEncourageReason(mainDBAdapter);
            writeToDBCodeFailureReason(mainDBAdapter);
            writeToDBAttributes(mainDBAdapter);
            // Attributes are read back from the database only after writeToDBAttributes. The
            // static copy therefore holds the rows just written, or the previous rows if the
            // payload's list was empty and the table was kept.
            StaticVariables.setAttributes(MainDBAdapter.getInstance(context).getAttributes());
            StaticVariables.setLastChangedDataTime(getLong(jsonObject, "lastChangedDataTime"));
            // Configs.load reads the config table this call fills, so the write has to come first.
            // An empty "config" array leaves the old rows in place, and those are what get loaded.
            writeToDBConfig(mainDBAdapter);
            Configs.load(mainDBAdapter);
        }
        JsonObject driverInfo = getJsonObject(jsonObject, "driverInfo");
        if (driverInfo != null) {
            // For SESSION_EXPIRED or a logged-out driver, driver info and taximeters are skipped,
            // but the penalty below is still set.
            if (driver.isLoggedIn(context) && status != StatusCodes.SESSION_EXPIRED) {
                protocolHelper.setDriverInfo(driverInfo, getJsonArray(jsonObject, "cars"), true);
                // The taximeter list is emptied and refilled in place rather than replaced, so
                // anything holding this same list object sees the new entries.
                driver.getTaximeters().clear();
                driver.getTaximeters().addAll(protocolHelper.getTaximeters(getJsonArray(jsonObject, "taximeters")));
            }
            // The penalty is applied whenever "driverInfo" exists, independent of login state and
            // status.
            driver.setPenalty(protocolHelper.getPenalty(getJsonObject(jsonObject, "penalty")));
        }
    }

    /**
     * Replace-all write for config rows. An empty array returns before the delete, so the stored
     * config survives. Otherwise the whole table is cleared and one name/value row is inserted per
     * array element, in array order.
     */
    private void writeToDBConfig(MainDBAdapter mainDBAdapter) {
        JsonArray config = getJsonArray(jsonObject, "config");
        if (config.isEmpty()) return;
        mainDBAdapter.deleteRecords("config");
        for (int i = 0; i < config.size(); i++) {
            JsonObject configItem = getJsonObject(config, i);
            mainDBAdapter.createRecordConfig(getString(configItem, "name"), getString(configItem, "value"));
        }
    }

    /**
     * Same replace-all pattern for cancel reasons: an empty array keeps the old rows, and each
     * element stores an id, a type and three titles.
     */
    private void writeToDBCancelReason(MainDBAdapter mainDBAdapter) {
        JsonArray cancelReason = getJsonArray(jsonObject, "cancelReason");
        if (cancelReason.isEmpty()) return;
        mainDBAdapter.deleteRecords("cancel_reason");
        for (int i = 0; i < cancelReason.size(); i++) {
            JsonObject cancelReasonItem = getJsonObject(cancelReason, i);
            mainDBAdapter.createRecordCancelReason(getInt(cancelReasonItem, "id"),
                    getString(cancelReasonItem, "type"),
                    getString(cancelReasonItem, "titleLT"),
                    getString(cancelReasonItem, "titleEN"),
                    getString(cancelReasonItem, "titleRU")
            );
        }
    }

    /**
     * Unlike cancel reasons, attributes and config, there is no empty check here. The table is
     * deleted on every call, so an empty "encourageReason" array leaves no encourage reasons
     * stored.
     */
    private void writeToDBEncourageReason(MainDBAdapter mainDBAdapter) {
        JsonArray encourageReason = getJsonArray(jsonObject, "encourageReason");
        mainDBAdapter.deleteRecords("encourage_reason");
        for (int i = 0; i < encourageReason.size(); i++) {
            JsonObject encourageReasonItem = getJsonObject(encourageReason, i);
            mainDBAdapter.createRecordEncourageReason(getInt(encourageReasonItem, "id"),
                    getString(encourageReasonItem, "type"),
                    getString(encourageReasonItem, "titleLT"),
                    getString(encourageReasonItem, "titleEN"),
                    getString(encourageReasonItem, "titleRU")
            );
        }
    }

    /**
     * Like the encourage reasons, this table is cleared unconditionally, so an empty
     * "codeFailureReason" array wipes the stored code-failure reasons.
     */
    private void writeToDBCodeFailureReason(MainDBAdapter mainDBAdapter) {
        JsonArray codeReason = getJsonArray(jsonObject, "codeFailureReason");
        mainDBAdapter.deleteRecords("code_failure_reason");
        for (int i = 0; i < codeReason.size(); i++) {
            JsonObject codeReasonItem = getJsonObject(codeReason, i);
            mainDBAdapter.createRecordCodeFailureReason(getInt(codeReasonItem, "id"),
                    getString(codeReasonItem, "type"),
                    getString(codeReasonItem, "titleLT"),
                    getString(codeReasonItem, "titleEN"),
                    getString(codeReasonItem, "titleRU")
            );
        }
    }

    /**
     * Returns true only when the array had elements and the attributes table was replaced. On
     * false, existing rows are left untouched. Attribute rows are keyed by the "type" field and
     * carry three titles, with no separate id.
     */
    private boolean writeToDBAttributes(MainDBAdapter mainDBAdapter) {
        JsonArray attributes = getJsonArray(jsonObject, "attributes");
        boolean result = !attributes.isEmpty();
        if (result) {
            mainDBAdapter.deleteRecords("attributes");
            for (int i = 0; i < attributes.size(); i++) {
                JsonObject attributeItem = getJsonObject(attributes, i);
                mainDBAdapter.createRecordAttribute(getInt(attributeItem, "type"),
                        getString(attributeItem, "titleLT"),
                        getString(attributeItem, "titleEN"),
                        getString(attributeItem, "titleRU")
                );
            }
        }
        return result;
    }

}
