package anime.app.com.appnime;

/**
 * Grid tab of the OVAs: TabPeliculas over getOvas.php.
 */
public class TabOvas extends TabPeliculas {

    public TabOvas() {
        script = "getOvas.php";
    }
}
