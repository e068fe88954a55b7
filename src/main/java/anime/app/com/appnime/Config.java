/*
 * Holds shared static URL prefixes: endpoint goes before every API script name, and the resource
 * prefixes go before image file names.
 */
package anime.app.com.appnime;

public class Config {

    public static String endpoint = "http://media.example/api/";
    public static String resource_mini = "";
    public static String resource_banner = "";
    public static String resource_portada = "";


}
