/*
 * Builds the list of remote metadata names by two bill queries with an empty filter, each reading
 * one id column.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyQueryBillObject;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

public class K3CloudMetaDataUtil {
    /**
     * The remote forms of the form catalogue as ENTITY and the enum ids of BOS_EnumBill as ENUM.
     */
    public static Map<String, MetaType> getMetaList(K3SkyWebApiContext ctx) {
        Map<String, MetaType> metaList = new LinkedHashMap<>();
        // row.get(0) is the only column requested.
        for (List<Object> row : new K3SkyQueryBillObject(ctx, "BOS_ObjectType", "FID", "").invoke()) {
            metaList.put(D.s(row.get(0)), MetaType.ENTITY);
        }
        // Enum ids are put second, so an id found by both queries ends as ENUM but keeps its first
        // place in the LinkedHashMap.
        for (List<Object> row : new K3SkyQueryBillObject(ctx, "BOS_EnumBill", "fid", "").invoke()) {
            metaList.put(D.s(row.get(0)), MetaType.ENUM);
        }
        return metaList;
    }
}
