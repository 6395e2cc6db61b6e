/*
 * Runs SQL against the SQLite database of a linked SQLConnection plugin and reports each outcome
 * through Native.SendDeviceEvent as an _onsuccess or _onerror event carrying a JSON string.
 * execute is the entry point: set_SQLConnection must come first to link the connection.
 * executeQuery and executeUpdate then store the query, a success reason and an error code and
 * message in fields, and pass the params JSON to executeQuery2 or executeUpdate2. Those collect
 * bind values, turn :name placeholders into ? through replaceBindingVariable, and run the SQL once
 * or once per bind row. Queries gather rows into a TalrifenDataset; updates add up changed-row
 * counts.
 */
package com.talrifen.deviceAPI;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.TalrifenData;
import com.talrifen.util.TalrifenDataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLStatement extends TalrifenPlugin {
    public String id;
    public WebView mAppView;
    /**
     * SQL text of the last executeQuery or executeUpdate command; the no-argument executeQuery
     * reads it and rewrites its quote tokens in place.
     */
    public String query;
    /**
     * Reason value put in the _onsuccess JSON; execute sets 7 for executeQuery, 8 for
     * executeUpdate and 9 for close before running the command.
     */
    public int successCode;
    /**
     * errorCode and errorMsg are read by executeQueryError, so execute must set them before a run;
     * executeQuery uses 1210 and executeUpdate 1211.
     */
    public int errorCode;
    public String errorMsg;
    /**
     * Positional bind values for the no-argument executeQuery; when null the query runs without
     * arguments.
     */
    public String[] args;
    public String conn_id;
    /**
     * Null until set_SQLConnection succeeds; while it stays null, connectionCheck sends an error
     * event and stops every run.
     */
    public SQLConnection sqlconnection = null;

    public SQLStatement(String strObjectId) {
        super(strObjectId);
    }

    /**
     * Does nothing; the statement gets its connection only through the set_SQLConnection command.
     */
    @Override
    public void init(JSONObject pOption) {

    }

    /**
     * Does nothing, so the linked connection and any open transaction stay as they are; only close
     * ends a transaction.
     */
    @Override
    public void release(JSONObject pOption) {

    }

    /**
     * Dispatches on the command name; an unknown name does nothing and sends no event. For the two
     * run commands the error code and message are stored before the run because every later error
     * path reads them from fields.
     */
    @Override
    public void execute(String strServiceCmd, JSONObject pOption) {
        if (strServiceCmd.equals("set_SQLConnection")) {
            try {
                // A missing params or connectionID is only printed, leaving sqlconnection
                // unchanged and sending no event. The id must name a registered object of type
                // SQLConnection, since the result is cast to it.
                JSONObject paramobj = pOption.getJSONObject("params");
                String strObjectId = paramobj.getString("connectionID");
                sqlconnection = (SQLConnection) TalrifenPluginManager.getInstance().getPluginObject(strObjectId);
                conn_id = id;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (strServiceCmd.equals("close")) {
            successCode = 9;
            close();
        } else if (strServiceCmd.equals("executeQuery")) {
            // If params or query is missing, the JSONException is printed and params stays null,
            // so executeQuery2(params) then throws a NullPointerException on params.getString and
            // sends an _onerror event with an empty ldberrormsg.
            JSONObject params = null;
            String query = null;
            try {
                params = pOption.getJSONObject("params");
                query = params.getString("query");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the no-argument executeQuery reads this field; executeQuery2 reads the query
            // again from params.
            this.query = query;
            successCode = 7;
            errorMsg = "AsyncLiteDBStatement executeQuery fail";
            errorCode = 1210;
            this.executeQuery2(params);
        } else if (strServiceCmd.equals("executeUpdate")) {
            // Same missing-input handling as executeQuery: a null params ends in an _onerror event
            // with code 1211.
            JSONObject params = null;
            String query = null;
            try {
                params = pOption.getJSONObject("params");
                query = params.getString("query");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.query = query;
            successCode = 8;
            errorMsg = "AsyncLiteDBStatement executeUpdate fail";
            errorCode = 1211;
            this.executeUpdate2(params);
        }
    }

    /**
     * Ends an open transaction on the linked database before reporting; endTransaction commits
     * only if the transaction was marked successful, otherwise SQLiteDatabase rolls it back. With
     * no connection or no database it still sends the success event.
     */
    public void close() {
        if (sqlconnection != null) {
            SQLiteDatabase db = sqlconnection.getDatabase();
            if (db != null) {
                if (sqlconnection.getDatabase().inTransaction() == true) {
                    sqlconnection.getDatabase().endTransaction();
                }
            }
        }

        JSONObject jsonObject = new JSONObject();

        try {
            Log.d("CM", "SqliteStatemnet close");
            // reason is the literal 9, matching the code execute stores, and resultvalue is an
            // empty string.
            jsonObject.put("reason", 9);
            jsonObject.put("resultvalue", "");
            Native.SendDeviceEvent(this.getObjectId(), "_onsuccess", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs query with args and builds the result JSON by hand instead of through TalrifenDataset.
     * A result with rows yields colType (cursor type code and name per column) and data (one
     * object of string values per row); an empty result yields the CHANGES() count when that is
     * above zero.
     */
    @SuppressLint("NewApi")
    public void executeQuery() {
        // Both tokens are plain regexes with no special characters, so every occurrence becomes a
        // double or single quote before the SQL runs.
        query = query.replaceAll("_DQOUT_", "\"");
        query = query.replaceAll("_QUOT_", "'");

        Log.d("CM", "executeQuery : " + query);

        // Stops with an _onerror event when no connection is linked; the rest assumes
        // sqlconnection is set.
        if(!this.connectionCheck()){
            return;
        }
        Cursor cursor = null;
        try {


            if (this.args != null) {
                cursor = sqlconnection.getDatabase().rawQuery(query, this.args);
            } else {
                cursor = sqlconnection.getDatabase().rawQuery(query, null);
            }

            long diuCount = 0;
            // rowCount is counted down per row below to decide whether a comma follows the row
            // object.
            int cnt = cursor.getColumnCount();
            int rowCount = cursor.getCount();
            boolean isFirstRow = true;

            // The 128 characters per cell are only initial capacities; the builders grow as
            // needed.
            StringBuilder colSb = new StringBuilder(cnt * 128);
            StringBuilder dataSb = new StringBuilder(cnt * rowCount * 128);

            Log.e("Test",rowCount+"");
            if (rowCount > 0) {
                while (cursor.moveToNext()) {
                    dataSb.append("{");
                    for (int i = 0; i < cnt; i++) {
                        // JSONObject.quote escapes the name for JSON and wraps it in quotes; the
                        // substring strips those outer quotes so the escaped name fits into the
                        // hand-built string. Example: a"b is quoted as "a\"b" and stripped to
                        // a\"b.
                        String colType_name = JSONObject.quote(cursor.getColumnName(i));
                        colType_name = colType_name.substring(1, colType_name.length() - 1);
                        // getString returns null for a NULL cell, which becomes an empty string
                        // below, so NULL and an empty text look the same to the receiver.
                        String colType_vlaue = cursor.getString(i);
                        if (colType_vlaue != null) {
                            // & must be replaced first, or the & of every entity added below would
                            // be turned into &amp; as well. Afterwards the value holds no raw
                            // quote or line break, so it can sit inside the hand-built JSON
                            // string. Example: a "b becomes a&#32;&quot;b.
                            colType_vlaue = colType_vlaue.replaceAll("&", "&amp;");
                            // Backslashes are doubled with a literal replace so a JSON reader
                            // reads them back as one backslash; they stay JSON escapes while the
                            // other characters below become entities.
                            colType_vlaue = colType_vlaue.replace("\\", "\\\\");
                            colType_vlaue = colType_vlaue.replaceAll("<", "&lt;");
                            colType_vlaue = colType_vlaue.replaceAll(">", "&gt;");
                            colType_vlaue = colType_vlaue.replaceAll("\"", "&quot;");
                            colType_vlaue = colType_vlaue.replaceAll("'", "&apos;");
                            colType_vlaue = colType_vlaue.replaceAll(" ", "&#32;");
                            colType_vlaue = colType_vlaue.replaceAll("\r", "&#13;");
                            colType_vlaue = colType_vlaue.replaceAll("\n", "&#10;");
                            colType_vlaue = colType_vlaue.replaceAll("\t", "&#9;");

                            dataSb.append("\"" + colType_name + "\":\"" + colType_vlaue + "\"");
                        } else {
                            dataSb.append("\"" + colType_name + "\":\"\"");
                        }

                        if (i != cnt - 1) {
                            dataSb.append(",");
                        }
                        // Column definitions are taken only from the first row, so colSb lists
                        // each column once.
                        if (isFirstRow == true) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // getType gives the type of this row's value, so a NULL in the
                                // first row reports FIELD_TYPE_NULL (0) for the whole column.
                                colSb.append("{\"type\":\"" + cursor.getType(i) + "\", \"name\":\"" + colType_name + "\"}");
                            } else {
                                // Cursor.getType is unavailable before Honeycomb, so every column
                                // is reported as 3, the value of Cursor.FIELD_TYPE_STRING.
                                colSb.append("{\"type\":\"3\", \"name\":\"" + colType_name + "\"}");
                            }
                            if (i < cnt - 1) {
                                colSb.append(",");
                            }
                        }
                    }
                    // Example with two rows: after the first, rowCount is 1 and a comma follows;
                    // after the second it is 0 and none does, giving [{...},{...}].
                    rowCount--;
                    dataSb.append("}");
                    dataSb.append((rowCount != 0)?",":"");
                    isFirstRow = false;
                }
            } else {
                // No rows: the statement may have been an INSERT, UPDATE or DELETE, so CHANGES()
                // gives the rows changed by the most recent such statement on this connection.
                SQLiteStatement stmt = sqlconnection.getDatabase().compileStatement("SELECT CHANGES()");
                diuCount = stmt.simpleQueryForLong();
                stmt.close();
            }

            String resultStr = "{\"reason\":" + this.successCode + ",";
            // A positive count is sent as a plain number, e.g. {"reason":7,"returnvalue":3}; zero
            // falls through to empty colType and data arrays, the same shape as a SELECT with no
            // rows.
            if (diuCount > 0) {
                resultStr += "\"returnvalue\":" + diuCount + "}";
            } else {
                resultStr += "\"returnvalue\":{\"colType\":[" + colSb.toString() + "], \"data\" : [" + dataSb.toString() + "]}}";
            }

            Log.d("CM", "resultStr : " + resultStr);

            // The cursor is nulled after closing so the finally block does not close it twice.
            cursor.close();
            cursor = null;
            dataSb = null;
            colSb = null;

            Native.SendDeviceEvent(this.getObjectId(), "_onsuccess", resultStr);

        } catch (NullPointerException npe) {

            // A NullPointerException sends an empty ldberrormsg; the other handlers pass the
            // exception text.
            Log.e("CM", "executeQuery : " + npe.toString());

            this.executeQueryError("");

        } catch (SQLException se) {

            Log.e("CM", "executeQuery : " + se.toString());

            this.executeQueryError(se.toString());

        } catch (IllegalStateException ise) {

            Log.e("CM", "executeQuery : " + ise.toString());

            this.executeQueryError(ise.toString());

        } catch (Exception ex) {

            Log.e("CM", "executeQuery : " + ex.toString());

            this.executeQueryError(ex.toString());

        } finally {
            // Closes the cursor when an exception left it open.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks only sqlconnection for null; a linked connection whose database is null passes here
     * and fails later with a NullPointerException, which the callers' handlers report.
     */
    public boolean connectionCheck(){
        if(sqlconnection == null){
            this.executeQueryError("");
            return false;
        }
        return true;
    }

    /**
     * Sends errorcode and errormsg from the fields set by execute, an always empty ldberrorcode,
     * and the exception text as ldberrormsg. Returns false on every path.
     */
    public boolean executeQueryError(String exStr){
        JSONObject jsonerrorObject = new JSONObject();
        try {
            jsonerrorObject.put("errorcode", this.errorCode);
            jsonerrorObject.put("errormsg", this.errorMsg);
            jsonerrorObject.put("ldberrorcode", "");
            jsonerrorObject.put("ldberrormsg", exStr);
            Native.SendDeviceEvent(this.getObjectId(), "_onerror", jsonerrorObject.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Appends the rows of one run to resultDataset. Column definitions are added only when
     * columnInfo is set and the result has at least one row. Their types come from the first row's
     * values, so a NULL there makes the column STRING. Later rows are read by those definitions:
     * INT through getLong, DOUBLE through getDouble, everything else through getString.
     */
    protected void executeQuery2(String sql, String[] parameters, TalrifenDataset resultDataset, boolean columnInfo) throws SQLException {

        Cursor cursor = null;
        SQLiteDatabase sql_db = null;

        try {

            // parameters is null when the SQL has no placeholders, and rawQuery then binds
            // nothing; otherwise each entry binds to the ? at the same position.
            cursor = sqlconnection.getDatabase().rawQuery(sql, parameters);

            // An empty result adds neither columns nor rows, even when columnInfo is set.
            if (cursor.moveToFirst()) {
                if (columnInfo) {
                    for (int i=0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        TalrifenData.DataType columnType = TalrifenData.DataType.STRING;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    columnType = TalrifenData.DataType.INT;
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    columnType = TalrifenData.DataType.DOUBLE;
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    columnType = TalrifenData.DataType.STRING;
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    columnType = TalrifenData.DataType.BLOB;
                                    break;
                                default:
                                    columnType = TalrifenData.DataType.STRING;
                                    break;
                            }
                        }
                        // Columns are keyed by name, so two result columns with the same name
                        // leave one definition, the later one.
                        resultDataset.getColumns().put(columnName, new TalrifenDataset.Column(columnName, columnType));
                    }
                }

                // Moves back to the first row, which the check above already showed exists, before
                // the row pass.
                if (cursor.moveToFirst()) {
                    // getCount bounds the loop and the moveToNext check below ends it early, so
                    // each row is read once.
                    for (int i=0; i < cursor.getCount(); i++) {
                        TalrifenDataset.Row row = new TalrifenDataset.Row();
                        for (int j=0; j < cursor.getColumnCount(); j++) {
                            String columnName = cursor.getColumnName(j);
                            Object columnValue = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // The definition comes from this run or from the first run that
                                // filled the same dataset; when none exists, as after a first run
                                // with no rows, the value is read as a string.
                                TalrifenDataset.Column column = (TalrifenDataset.Column) resultDataset.getColumns().get(columnName);
                                if (column != null) {
                                    switch (column.getType()) {
                                        case INT:
                                            columnValue = cursor.getLong(j);
                                            break;
                                        case DOUBLE:
                                            columnValue = cursor.getDouble(j);
                                            break;
                                        case STRING:
                                            columnValue = cursor.getString(j);
                                            break;
                                        case BLOB:
                                            columnValue = cursor.getString(j);
                                            break;
                                        default:
                                            columnValue = cursor.getString(j);
                                            break;
                                    }
                                } else {
                                    columnValue = cursor.getString(j);
                                }
                            } else {
                                columnValue = cursor.getString(j);
                            }
                            // Row values are keyed by column name, so a duplicate name keeps the
                            // last value.
                            row.getValues().put(columnName, columnValue);
                        }
                        resultDataset.getRows().add(row);

                        if (cursor.moveToNext() == false) {
                            break;
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Chooses how many runs to make. With applyrowpos ≥ 0 it runs once with that bind row;
     * otherwise, when the SQL has placeholders, once per bind row, or once from bindParameters
     * alone if there are no rows; with no placeholders, once without arguments. All runs append to
     * one dataset named output, and only the first run records column definitions.
     */
    public TalrifenDataset executeQuery2(String query, Map<String, TalrifenData.Parameter> bindParameters, TalrifenDataset bindDataset, int applyrowpos) throws SQLException {
        TalrifenDataset resultDataset = new TalrifenDataset("output");

        query = query.replaceAll("_DQOUT_", "\"");
        query = query.replaceAll("_QUOT_", "'");

        Log.d("CM", "executeQuery : " + query);

        // Returns the empty dataset after connectionCheck has already sent an _onerror event.
        if(!this.connectionCheck()){
            return resultDataset;
        }
        
        ArrayList<String> parameterNames = new ArrayList<String>();
        // parameterNames gets one entry per placeholder in order, so a name used twice appears
        // twice and is bound twice.
        String sql = replaceBindingVariable(query, parameterNames);

        if (applyrowpos >= 0) {
            String[] parameters = new String[parameterNames.size()];

            TalrifenDataset.Row row = null;
            // An applyrowpos past the last row leaves row null, so only bindParameters can supply
            // values and every other name binds as an empty string.
            if (applyrowpos < bindDataset.getRows().size()) {
                row = (TalrifenDataset.Row) bindDataset.getRows().get(applyrowpos);
            }

            for (int i = 0; i < parameterNames.size(); i++) {
                String parameterName = parameterNames.get(i);
                // A named parameter wins over a column of the bind row, and a name found in
                // neither binds as an empty string. Example: with parameters {id} and row {id:5,
                // name:x}, :id binds the parameter value and :name binds x.
                if (bindParameters.containsKey(parameterName)) {
                    parameters[i] = bindParameters.get(parameterName).toString();
                } else if (row != null && row.getValues().containsKey(parameterName)) {
                    Object value = row.getValues().get(parameterName);
                    if (value instanceof String) {
                        parameters[i] = (String)value;
                    } else {
                        parameters[i] = (value != null) ? value.toString() : null;
                    }
                } else {
                    parameters[i] = "";
                }
                // A null row value becomes an empty string, so no bind argument passed on is null.
                if (parameters[i] == null) {
                    parameters[i] = "";
                }
            }
            executeQuery2(sql, parameters, resultDataset, true);
        }
        else {
            if (parameterNames.size() > 0) {
                if (bindDataset.getRows().size() > 0) {
                    for (int i = 0; i < bindDataset.getRows().size(); i++) {
                        String[] parameters = new String[parameterNames.size()];

                        TalrifenDataset.Row row = (TalrifenDataset.Row) bindDataset.getRows().get(i);

                        for (int j = 0; j < parameterNames.size(); j++) {
                            String parameterName = parameterNames.get(j);
                            if (bindParameters.containsKey(parameterName)) {
                                parameters[j] = bindParameters.get(parameterName).toString();
                            } else if (row != null && row.getValues().containsKey(parameterName)) {
                                Object value = row.getValues().get(parameterName);
                                if (value instanceof String) {
                                    parameters[j] = (String)value;
                                } else {
                                    parameters[j] = (value != null) ? value.toString() : null;
                                }
                            } else {
                                parameters[j] = "";
                            }
                            if (parameters[j] == null) {
                                parameters[j] = "";
                            }
                        }
                        // Only the first run records column definitions; later runs add rows under
                        // the same columns.
                        if (i == 0) {
                            executeQuery2(sql, parameters, resultDataset, true);
                        } else {
                            executeQuery2(sql, parameters, resultDataset, false);
                        }
                    }
                } else {
                    // With placeholders but no bind rows, values come only from bindParameters.
                    String[] parameters = new String[parameterNames.size()];

                    for (int j = 0; j < parameterNames.size(); j++) {
                        String parameterName = parameterNames.get(j);
                        if (bindParameters.containsKey(parameterName)) {
                            parameters[j] = bindParameters.get(parameterName).toString();
                        } else {
                            parameters[j] = "";
                        }
                        if (parameters[j] == null) {
                            parameters[j] = "";
                        }
                    }
                    executeQuery2(sql, parameters, resultDataset, true);
                }
            }
            else {
                    // No placeholders: a single run with a null argument array.
                    executeQuery2(sql, null, resultDataset, true);
            }
        }

        return resultDataset;
    }

    /**
     * Builds the bind inputs from the params JSON, runs the query and sends the dataset JSON with
     * successCode as reason. Every failure, including a missing query key whose JSONException is
     * caught as Exception, becomes one _onerror event.
     */
    public void executeQuery2(JSONObject params) {
        try {
            String query = params.getString("query");
            TalrifenDataset bindDataset = new TalrifenDataset("input");
            HashMap<String, TalrifenData.Parameter> bindParameters = new HashMap<String, TalrifenData.Parameter>();
            int applyrowpos = -1;

            if (params.has("parameters") == true) {
                // Each entry under parameters must be a JSON object, which TalrifenData.Parameter
                // wraps; any other value throws and ends in the error event.
                JSONObject jparameters = params.getJSONObject("parameters");

                Iterator iter = jparameters.keys();
                while (iter.hasNext()) {
                    String parameterName = (String) iter.next();
                    JSONObject jparameter = jparameters.getJSONObject(parameterName);

                    bindParameters.put(parameterName, new TalrifenData.Parameter(jparameter));
                }
            }

            if (params.has("paramdataset") == true) {
                JSONObject jdataset = params.getJSONObject("paramdataset");

                bindDataset.fromJSONObject(jdataset);
            }

            // Defaults to -1, which selects the per-row mode in the overload below.
            if (params.has("applyrowpos") == true) {
                applyrowpos = params.getInt("applyrowpos");
            }

            // Checked before running so that a missing connection gives only the error event; the
            // overload would otherwise return an empty dataset that is then sent as a success too.
            if (!this.connectionCheck()) {
                return;
            }
            TalrifenDataset resultDataset = this.executeQuery2(query, bindParameters, bindDataset, applyrowpos);

            // Example: reason 7 gives {"reason":7,"returnvalue":<dataset JSON>}.
            String resultStr = "{\"reason\":" + this.successCode + ",";
            resultStr += "\"returnvalue\":" + resultDataset.toJSONString() + "}";

            Native.SendDeviceEvent(this.getObjectId(), "_onsuccess", resultStr);
        } catch (NullPointerException npe) {
            Log.e("CM", "executeQuery : " + npe.toString());
            npe.printStackTrace();
            this.executeQueryError("");
        } catch (SQLException se) {
            Log.e("CM", "executeQuery : " + se.toString());
            se.printStackTrace();
            this.executeQueryError(se.toString());
        } catch (IllegalStateException ise) {
            Log.e("CM", "executeQuery : " + ise.toString());
            ise.printStackTrace();
            this.executeQueryError(ise.toString());
        } catch (Exception ex) {
            Log.e("CM", "executeQuery : " + ex.toString());
            ex.printStackTrace();
            this.executeQueryError(ex.toString());
        }
    }

    /**
     * Runs one statement and returns the number of rows it changed.
     */
    protected long executeUpdate2(String sql, String[] parameters) throws SQLException {
        Cursor cursor = null;
        SQLiteStatement stmt = null;
        long count = 0;

        try {
            cursor = sqlconnection.getDatabase().rawQuery(sql, parameters);

            // rawQuery only prepares the cursor; moving it makes SQLite step through the statement
            // and apply the change.
            cursor.moveToFirst();
            
            // The cursor is closed and nulled before CHANGES() is read, so finally does not close
            // it again.
            cursor.close();
            cursor = null;

            // CHANGES() returns the rows changed by the most recent completed INSERT, UPDATE or
            // DELETE on this connection.
            stmt = sqlconnection.getDatabase().compileStatement("SELECT CHANGES()");
            count = stmt.simpleQueryForLong();

            stmt.close();
            stmt = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }

        return count;
    }

    /**
     * Same run selection and bind-value lookup as the query overload, but adds up each run's
     * changed-row count. Example: two bind rows, each updating one row, return 2.
     */
    public long executeUpdate2(String query, Map<String, TalrifenData.Parameter> bindParameters, TalrifenDataset bindDataset, int applyrowpos) throws SQLException {
        long count = 0;

        query = query.replaceAll("_DQOUT_", "\"");
        query = query.replaceAll("_QUOT_", "'");

        Log.d("CM", "executeUpdate2 : " + query);
        // Returns 0 after connectionCheck has sent the error event.
        if(!this.connectionCheck()){
            return count;
        }

        ArrayList<String> parameterNames = new ArrayList<String>();
        String sql = replaceBindingVariable(query, parameterNames);
        
        if (applyrowpos >= 0) {
            String[] parameters = new String[parameterNames.size()];

            TalrifenDataset.Row row = null;
            if (applyrowpos < bindDataset.getRows().size()) {
                row = (TalrifenDataset.Row) bindDataset.getRows().get(applyrowpos);
            }

            for (int i = 0; i < parameterNames.size(); i++) {
                String parameterName = parameterNames.get(i);
                if (bindParameters.containsKey(parameterName)) {
                    parameters[i] = bindParameters.get(parameterName).toString();
                } else if (row != null && row.getValues().containsKey(parameterName)) {
                    Object value = row.getValues().get(parameterName);
                    if (value instanceof String) {
                        parameters[i] = (String)value;
                    } else {
                        parameters[i] = (value != null) ? value.toString() : null;
                    }
                } else {
                    parameters[i] = "";
                }
                if (parameters[i] == null) {
                    parameters[i] = "";
                }
            }
            count = executeUpdate2(sql, parameters);
        } else {
            if (parameterNames.size() > 0) {
                if (bindDataset.getRows().size() > 0) {
                    for (int i = 0; i < bindDataset.getRows().size(); i++) {
                        String[] parameters = new String[parameterNames.size()];

                        TalrifenDataset.Row row = (TalrifenDataset.Row) bindDataset.getRows().get(i);

                        for (int j = 0; j < parameterNames.size(); j++) {
                            String parameterName = parameterNames.get(j);
                            if (bindParameters.containsKey(parameterName)) {
                                parameters[j] = bindParameters.get(parameterName).toString();
                            } else if (row != null && row.getValues().containsKey(parameterName)) {
                                Object value = row.getValues().get(parameterName);
                                if (value instanceof String) {
                                    parameters[j] = (String)value;
                                } else {
                                    parameters[j] = (value != null) ? value.toString() : null;
                                }
                            } else {
                                parameters[j] = "";
                            }
                            if (parameters[j] == null) {
                                parameters[j] = "";
                            }
                        }

                        // An exception from one run ends the loop and leaves this method, so later
                        // bind rows are not run and the partial count is not returned.
                        count += executeUpdate2(sql, parameters);
                    }
                } else {
                    String[] parameters = new String[parameterNames.size()];

                    for (int j=0; j < parameterNames.size(); j++) {
                        String parameterName = parameterNames.get(j);
                        if (bindParameters.containsKey(parameterName)) {
                            parameters[j] = bindParameters.get(parameterName).toString();
                        } else {
                            parameters[j] = "";
                        }
                        if (parameters[j] == null) {
                            parameters[j] = "";
                        }
                    }

                    count += executeUpdate2(sql, parameters);
                }
            }
            else {
                // No placeholders: one run with no bind arguments.
                count += executeUpdate2(sql, null);
            }
        }

        return count;
    }

    /**
     * Reads the same params keys as executeQuery2(JSONObject) and sends the summed count as
     * returnvalue, e.g. {"reason":8,"returnvalue":2}.
     */
    public void executeUpdate2(JSONObject params) {
        try {
            String query = params.getString("query");
            TalrifenDataset bindDataset = new TalrifenDataset("input");
            HashMap<String, TalrifenData.Parameter> bindParameters = new HashMap<String, TalrifenData.Parameter>();
            int applyrowpos = -1;

            if (params.has("parameters") == true) {
                JSONObject jparameters = params.getJSONObject("parameters");

                Iterator iter = jparameters.keys();
                while (iter.hasNext()) {
                    String parameterName = (String) iter.next();
                    JSONObject jparameter = jparameters.getJSONObject(parameterName);

                    bindParameters.put(parameterName, new TalrifenData.Parameter(jparameter));
                }
            }

            if (params.has("paramdataset") == true) {
                JSONObject jdataset = params.getJSONObject("paramdataset");

                bindDataset.fromJSONObject(jdataset);
            }

            if (params.has("applyrowpos") == true) {
                applyrowpos = params.getInt("applyrowpos");
            }

            // Checked here so a missing connection sends only the error event, not also a success
            // with count 0.
            if (!this.connectionCheck()) {
                return;
            }
            long count = this.executeUpdate2(query, bindParameters, bindDataset, applyrowpos);

            String resultStr = "{\"reason\":" + this.successCode + ",";
            resultStr += "\"returnvalue\":" + count + "}";

            Native.SendDeviceEvent(this.getObjectId(), "_onsuccess", resultStr);
        } catch (NullPointerException npe) {
            Log.e("CM", "executeUpdate : " + npe.toString());
            npe.printStackTrace();
            // Errors go through executeQueryError as well, using the update code and message set
            // in execute.
            this.executeQueryError("");
        } catch (SQLException se) {
            Log.e("CM", "executeUpdate : " + se.toString());
            se.printStackTrace();
            this.executeQueryError(se.toString());
        } catch (IllegalStateException ise) {
            Log.e("CM", "executeUpdate : " + ise.toString());
            ise.printStackTrace();
            this.executeQueryError(ise.toString());
        } catch (Exception ex) {
            Log.e("CM", "executeUpdate : " + ex.toString());
            ex.printStackTrace();
            this.executeQueryError(ex.toString());
        }
    }

    /**
     * Rewrites each :name outside quotes as ? and appends the name to bindingNameList in order of
     * appearance. A name ends at whitespace, a comma, a parenthesis or the end of the text; any
     * other character, such as = or ;, becomes part of it. Example: WHERE a = :x AND b = ':y'
     * returns WHERE a = ? AND b = ':y' with list [x].
     */
    public static String replaceBindingVariable(String preparedSql, List<String> bindingNameList) {
        StringBuilder sql = new StringBuilder(1024);

        String parameterName = null;
        boolean pa = false;     // parameter name start
        boolean dq = false;     // string constant with double quotation marks
        boolean sq = false;     // string constant with single quotation marks

        for (int i = 0; i < preparedSql.length(); i++) {
            char c = preparedSql.charAt(i);

            switch (c) {
            case '"':
                // A quote preceded by a backslash does not change state. A doubled quote such as
                // '' toggles twice, so the state after it is unchanged.
                if (i == 0 || preparedSql.charAt(i - 1) != '\\') {
                    dq = !dq;
                }
                sql.append(c);
                break;
                
            case '\'':
                if (i == 0 || preparedSql.charAt(i - 1) != '\\') {
                    sq = !sq;
                }
                sql.append(c);
                break;

            case ':':
                // Inside either kind of string the colon is kept as text.
                if (dq == false && sq == false) {
                    parameterName = new String();
                    pa = true;
                    sql.append('?');
                }
                else {
                    sql.append(c);
                }
                break;

            default:
                if (Character.isWhitespace(c) || c == ',' || c == '(' || c == ')') {
                    // The delimiter ends the name and is itself copied, so (:a,:b) becomes (?,?)
                    // with names [a, b].
                    if (pa == true && parameterName != null) {
                        bindingNameList.add(parameterName);
                        pa = false;
                    }
                    sql.append(c);
                }
                else {
                    // Characters of a name are left out of the SQL, since the ? already stands for
                    // it.
                    if (pa == true && parameterName != null) {
                        parameterName += c;
                    }
                    else {
                        sql.append(c);
                    }
                }
                break;
            }

            // Records a name that runs to the very end of the text, as in WHERE id = :id.
            if (i == preparedSql.length() - 1) {
                if (pa == true && parameterName != null) {
                    bindingNameList.add(parameterName);
                    pa = false;
                }
            }
        }

        return sql.toString();
    }
}
