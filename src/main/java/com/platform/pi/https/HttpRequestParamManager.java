/*
 * Keeps an ordered set of request parameters in two parallel lists: params holds the entries and
 * paramKeys holds their keys at the same index. Each entry is a key with a value and optionally a
 * file, given as a type plus bytes or a path. Every add replaces an entry with an equal key in
 * place and otherwise appends, so keys stay unique and order follows first insertion. Removal
 * deletes from both lists together. Lookups by key go through getLocation and then fall back to
 * the index-based methods, which answer out-of-range indexes with null, an empty string or false.
 */
package com.platform.pi.https;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP请求参数管理器
 *
 */
public class HttpRequestParamManager {
    private List<HttpRequestParam> params;
    private List<String> paramKeys;

    public HttpRequestParamManager() {
        params = new ArrayList<HttpRequestParam>();
        paramKeys = new ArrayList<String>();
    }

    /**
     * Example: add("a","1"), add("b","2"), add("a","3") leaves a=3 at index 0 and b=2 at index 1,
     * size 2.
     */
    public void add(String key, String value) {
        HttpRequestParam param = new HttpRequestParam();
        param.setKey(key);
        param.setValue(value);
        int location = getLocation(key);
        if (location == -1) {
            params.add(param);
            paramKeys.add(key);
        } else{
            params.set(location,param);
        }
    }

    public void add(String key, String value, String fileType, byte[] fileContent) {
        HttpRequestParam param = new HttpRequestParam();
        param.setKey(key);
        param.setValue(value);
        param.setFileType(fileType);
        param.setFileByte(fileContent);
        int location = getLocation(key);
        if (location == -1) {
            params.add(param);
            paramKeys.add(key);
        } else{
            params.set(location,param);
        }
    }

    public void add(String key, String value, String fileType, String filePath) {
        HttpRequestParam param = new HttpRequestParam();
        param.setKey(key);
        param.setValue(value);
        param.setFileType(fileType);
        param.setFilePath(filePath);
        int location = getLocation(key);
        if (location == -1) {
            params.add(param);
            paramKeys.add(key);
        } else{
            params.set(location,param);
        }
    }

    /**
     * Copies key, value, file type and file bytes into a fresh entry through the byte overload;
     * the file path is not carried over.
     */
    public void add(HttpRequestParam param) {
        add(param.getKey(), param.getValue(), param.getFileType(), param.getFileByte());
    }

    /**
     * Merges another manager entry by entry in its order; keys already present are overwritten
     * where they stand rather than moved.
     */
    public void addAll(HttpRequestParamManager requestParams) {
        int size = requestParams.size();
        for (int i = 0; i < size; i++) {
            add(requestParams.getParam(i));
        }
    }

    /**
     * Both lists are removed at the same index to keep them aligned; an unknown key passed through
     * remove(String) arrives here as -1 and yields false.
     */
    public boolean remove(int location) {
        boolean result = false;
        if (location < 0 || location >= size()) {

        } else {
            params.remove(location);
            paramKeys.remove(location);
            result = true;
        }
        return result;
    }

    public boolean remove(String key) {
        int location = getLocation(key);
        return remove(location);
    }

    public HttpRequestParam getParam(int location) {
        HttpRequestParam param = null;
        if (location < 0 || location >= paramKeys.size()) {

        } else {
            param = params.get(location);
        }
        return param;
    }

    public HttpRequestParam getParam(String key) {
        int location = getLocation(key);
        return getParam(location);
    }

    /**
     * Linear scan comparing stored keys with equals; returns the index of the first match or -1.
     */
    public int getLocation(String key) {
        int location = -1;
        int size = paramKeys.size();
        for (int i = 0; i < size; i++) {
            if (paramKeys.get(i).equals(key)) {
                location = i;
                break;
            }
        }
        return location;
    }

    public String getKey(int location) {
        String key = "";
        if (location < 0 || location >= size()) {

        } else {
            key = paramKeys.get(location);
        }
        return key;
    }

    /**
     * An entry counts as a file whenever its file type is non-null, whatever its bytes or path
     * hold; getFilesNum counts by the same rule.
     */
    public boolean hasFile() {
        boolean result = false;
        int size = paramKeys.size();
        for (int i = 0; i < size; i++) {
            String fileType = params.get(i).getFileType();
            if (fileType != null) {
                result = true;
                break;
            }
        }
        return result;
    }

    public int getFilesNum() {
        int result = 0;
        int size = paramKeys.size();
        for (int i = 0; i < size; i++) {
            String fileType = params.get(i).getFileType();
            if (fileType != null) {
                result++;
            }
        }
        return result;
    }

    public int size() {
        return paramKeys.size();
    }

    public void clear() {
        params.clear();
        paramKeys.clear();
    }
}
