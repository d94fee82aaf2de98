/*
 * Describes one supported device model and keeps a static list of all of them, loaded from a JSON
 * array whose keys are the snake_case names below. BleManager.processResult matches advertisements
 * against manufacturerId, companyId, productId, their indexes, bytesMinLength and batteryIndex.
 * getAllBleProduct hands out the shared list after replacing null notify UUID strings with empty
 * ones, or a fresh empty list before any successful load.
 */
package com.bralavan.outeyeai.record;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙产品数据类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BleProduct {
    private static final String TAG = "BleProduct";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    static {
        // 配置 ObjectMapper 忽略未知属性
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    /**
     * Null until setAllProductsFromJSON succeeds; a failed parse leaves the previous list in
     * place.
     */
    private static List<BleProduct> products;

    /**
     * 获取蓝牙产品列表
     * @return 蓝牙产品列表
     */
    public static List<BleProduct> getAllBleProduct() {
        // Before any load each caller gets a new empty list, so changes to it are not shared.
        if (products == null) {
            return new ArrayList<>();
        }

        // Normalises in place on every call and returns the stored list itself, so callers share
        // and can change the same objects.
        for (BleProduct product : products) {
            if (product.audioReceiveNotifyUUID == null) {
                product.audioReceiveNotifyUUID = "";
            }

            if (product.audioBroadcastNotifyUUID == null) {
                product.audioBroadcastNotifyUUID = "";
            }

            if (product.commandReceiveNotifyUUID == null) {
                product.commandReceiveNotifyUUID = "";
            }

            if (product.commandBroadcastNotifyUUID == null) {
                product.commandBroadcastNotifyUUID = "";
            }

            product.companyId = (byte) (product.companyId & 0xFF);
            product.productId = (byte) (product.productId & 0xFF);
        }

        return products;
    }

    @JsonProperty("mac_offset")
    public int macOffset = 0;

    public int protocol = 0;

    @JsonProperty("manufacturer_id")
    public int manufacturerId = 0;

    @JsonProperty("company_id")
    public byte companyId = 0;

    @JsonProperty("product_id")
    public byte productId = 0;

    @JsonProperty("company_index")
    public int companyIndex = 0;

    @JsonProperty("product_index")
    public int productIndex = 0;

    /**
     * 0 means the product has no battery byte; processResult then reports battery 0.
     */
    @JsonProperty("battery_index")
    public int batteryIndex = 0;

    @JsonProperty("bytes_min_length")
    public int bytesMinLength = 0;

    @JsonProperty("audio_receive_notify")
    public String audioReceiveNotifyUUID = "";

    @JsonProperty("audio_broadcast_notify")
    public String audioBroadcastNotifyUUID = "";

    @JsonProperty("command_receive_notify")
    public String commandReceiveNotifyUUID = "";

    @JsonProperty("command_broadcast_notify")
    public String commandBroadcastNotifyUUID = "";

    @JsonProperty("battery_level")
    public int batteryLevel = 0;

    /**
     * Packs the low 16 bits of manufacturerId high byte first, then companyId and productId;
     * manufacturerId 0x1234 with IDs 5 and 6 gives {0x12, 0x34, 0x05, 0x06}.
     */
    public byte[] getIdentifier() {
        return new byte[]{
            (byte) ((manufacturerId >> 8) & 0xFF),
            (byte) (manufacturerId & 0xFF),
            companyId,
            productId
        };
    }

    public boolean isLongxinweiProduct() {
        return protocol == BleController.LongxinweiProtocol;
    }

    /**
     * 从JSON字符串设置所有产品
     * @param json JSON字符串
     * @return 错误信息，空字符串表示成功
     */
    public static String setAllProductsFromJSON(String json) {
        try {
            // Replaces the whole list; on a parse or mapping error the exception message is
            // returned and products is not changed.
            products = objectMapper.readValue(json, new TypeReference<List<BleProduct>>() {});
        } catch (JsonProcessingException e) {
            Log.e(TAG, "setAllProductsFromJSON: ", e);
            return e.getMessage();
        }

        return "";
    }
}
