/*
 * Static helpers that send event-log and event-binding commands to the remote system through a
 * K3SkyWebApiContext built from a connection's configuration. Each query builds a command map with
 * fixed field keys, a filter and optional ordering and paging, serialises it with Json.toString
 * and sends it through IscK3CloudApi.iscCommand. The JSON reply is then cast to a list of rows.
 * Deletion instead goes through the context's invoke and releases the context with remove(). Query
 * failures, including a reply that does not parse to a list, are wrapped in IscBizException.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.StringUtil;

public class K3EventUtils {

    /**
     * The ids are joined with commas, so [101, 102] is sent as "101,102", and isc_hub limits the
     * delete to this connection's hub. Whatever invoke returns is ignored, and exceptions are not
     * wrapped here, unlike in the query methods.
     */
    public static void deleteLogData(ConnectionWrapper cn, List<Object> eventList) {
        K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
        try {
            Map<String, Object> param = new HashMap<>(4);
            param.put("command","log_data_delete");
            param.put("ids",StringUtil.join(eventList,","));
            param.put("isc_hub",ConnectorUtil.getIscHub(cn.getConfig()));
            k3CloudWebApiContext.invoke(param);
        } finally {
            k3CloudWebApiContext.remove();
        }
    }

    @SuppressWarnings("unchecked")
    public static List<List<String>> queryByDatabaseLink(ConnectionWrapper cn, Map<String, Object> params) {
        try(K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig())){
            IscK3CloudApi cloudApi = k3CloudWebApiContext.getApi();
            Map<String, Object> data = new HashMap<>();
            data.put("command", "log_data_query");
            data.put("FieldKeys", "FID,FFORMID,FBILLID,FEVENT,FSTATUS,FCreateDate,FModifyDate,FEVENTID.FTRIGGERTYPE,FEVENTID.FTRIGGERID,FEVENTID.FSERVERID");
            // Filter and order strings come from the caller through D.s, and StartRow and Limit
            // are converted with D.i before being sent.
            data.put("FilterString", D.s(params.get("FilterString")));
            data.put("OrderString", D.s(params.get("OrderString")));
            data.put("StartRow", D.i(params.get("StartRow")));
            data.put("Limit", D.i(params.get("Limit")));
            return (List<List<String>>)Script.parseJson(cloudApi.iscCommand(Json.toString(data, true)));
        }catch (Exception e){
            throw new IscBizException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<List<String>> queryEventBnd(ConnectionWrapper cn, int start, int limit) {
        try(K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig())){
            IscK3CloudApi cloudApi = k3CloudWebApiContext.getApi();
            Map<String, Object> data = new HashMap<>();
            data.put("command", "evt_bnd_query");
            data.put("FieldKeys", "FID,FCreateDate,FModifyDate,FFORMID,FTRIGGERTYPE,FTRIGGERID,FEVENTS,FREQFIELDS");
            // Only bindings with FForbidStatus 'A' are returned, and only those whose server's
            // FISCHUB equals this connection's hub, newest first by creation date.
            data.put("FilterString", "FForbidStatus = 'A' and FSERVERID.FISCHUB='" + ConnectorUtil.getIscHub(cn.getConfig())+"'");
            data.put("OrderString", "FCREATEDATE desc");
            data.put("StartRow", start);
            data.put("Limit", limit);
            return (List<List<String>>)Script.parseJson(cloudApi.iscCommand(Json.toString(data, true)));
        }catch (Exception e){
            throw new IscBizException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<List<Object>> queryLogData(ConnectionWrapper cn, String logID) {
        try(K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig())){
            IscK3CloudApi cloudApi = k3CloudWebApiContext.getApi();
            Map<String, Object> data = new HashMap<>(3);
            data.put("command", "log_data_query");
            data.put("FieldKeys", "FFORMID,FBILLID,FEVENT,FSTATUS,FCreateDate,FModifyDate,FEVENTID.FTRIGGERTYPE,FEVENTID.FTRIGGERID,FERROR,FDATA");
            // quotes in the id are doubled so it cannot break out of the literal
            data.put("FilterString", "FID = '" + String.valueOf(logID).replace("'", "''")+"'");
            return (List<List<Object>>)Script.parseJson(cloudApi.iscCommand(Json.toString(data, true)));
        }catch (Exception e){
            throw new IscBizException(e);
        }
    }

}
