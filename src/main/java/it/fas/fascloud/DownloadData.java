/*
 * Static holder for one pending download's details, kept between the WebView download listener and
 * the folder picker's result.
 */
package it.fas.fascloud;

public class DownloadData {

    public static  String contentDisposition;
    public static   String url;
    public static   String userAgent ;
    public static  String fileName;
    public static  String mimetype ;
    public static  long contentLength;
}
