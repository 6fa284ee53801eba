package com.evlalio.httpmanager;

/**
 * 上传的文件（HttpUtils_2/HttpManager 只把它当作数组类型传递）
 */
public class FormFile {
}
