/*
 * Converts a sub-head value into the remote model by calling K3SkyWebApiAction.getModelData with
 * the sub-head's own metadata; judgeFields and isInsert are only passed on to that call.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;

/**
 * Sub-head entities: a map is converted field by field on the sub-head's own integration object,
 * like one entry row but without a candidate-key lookup.
 */
public class K3SkySubHeadEntitySetter extends K3SkyBaseSetter {
    private final Map<String, List<String>> judgeFields;
    private final Boolean isInsert;

    public K3SkySubHeadEntitySetter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, List<String>> judgeFields, Boolean isInsert) {
        super(ctx, dataTypeMap);
        this.judgeFields = judgeFields;
        this.isInsert = isInsert;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        // A value that is not a map, null included, is put unchanged.
        if (!(e.getValue() instanceof Map)) {
            super.setObjValue(model, e);
            return;
        }
        // The field's type entry holds the sub-head's integration object name as its second
        // element, and that object's metadata drives the conversion.
        Map<Object, List<Object>> subHeadMeta = K3SkyWebApiAction.getEntryMetaData(ctx, dataTypeMap.get(e.getKey()).get(1));
        // A fresh LinkedHashMap receives the converted fields.
        model.put(e.getKey(), K3SkyWebApiAction.getModelData(ctx, subHeadMeta, (Map<String, Object>) e.getValue(), judgeFields, new LinkedHashMap<>(), null, isInsert));
    }
}
