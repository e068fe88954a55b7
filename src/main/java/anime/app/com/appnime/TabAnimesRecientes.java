package anime.app.com.appnime;

/**
 * Grid tab of the newest animes: TabPeliculas over getAnimesRecientes.php.
 */
public class TabAnimesRecientes extends TabPeliculas {

    public TabAnimesRecientes() {
        script = "getAnimesRecientes.php";
    }
}
