package com.starmicronics.starmgsio;

/**
 * スケールとの通信の受信データを解析します。
 */
public interface ScaleResponseParser {
    /**
     * スケールから受信した内容を解析し、ScaleDataインスタンスから解析したデータを取得します。<br>
     * StarMGSIOでは、スケールから受信した内容は1回の読み取りで全てが来るとみなし、受信したデータからScaleDataを作成し、返却します。
     * @return 解析したデータを返します。
     */
    ScaleData getScaleData();

    /**
     * 受信データを保持しているbyte配列を取得します。
     * @return feedBytesで渡されたbyte配列を返却します。
     */
    byte[] getBytes();

    /**
     * スケールから受信したbyte配列を反映します。
     * @param bytes スケールから受信したbyte配列を指定します。
     */
    void feedBytes(byte[] bytes);
}
