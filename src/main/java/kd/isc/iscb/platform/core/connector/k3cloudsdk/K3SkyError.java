/*
 * Turns connector failures into unchecked IscBizException, each constant holding a message
 * template and its resource key.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Failures of this connector, each wrapping its cause in an unchecked exception.
 */
public enum K3SkyError {
    K3CLOUD_READER_FAILURE("读取星空企业版单据失败：%s", "K3SkyError_0");

    private final String text;
    private final String key;

    K3SkyError(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public IscBizException wrap(Throwable e) {
        // The template is localised by key, its %s gets the cascade message of e, and e stays as
        // the cause.
        return new IscBizException(String.format(ResManager.loadKDString(text, key, "isc-iscb-connector-other", new Object[0]), StringUtil.getCascadeMessage(e)), e);
    }
}
