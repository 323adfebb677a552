/*
 * Plain holder for one request parameter: every field is null until its setter runs.
 */
package com.platform.pi.https;

/**
 * HTTP请求参数: a key and value, and for a file its type with its bytes or its path.
 */
public class HttpRequestParam {
    private String key;
    private String value;
    private String fileType;
    /**
     * setFileByte stores the caller's array itself, not a copy, so later changes to that array
     * show through getFileByte.
     */
    private byte[] fileByte;
    private String filePath;

    public HttpRequestParam() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public byte[] getFileByte() {
        return fileByte;
    }

    public void setFileByte(byte[] fileByte) {
        this.fileByte = fileByte;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
