package anime.app.com.appnime;

/**
 * Grid tab of the animes of the category named by the search text: TabPeliculas over
 * getCategorias.php.
 */
public class TabCategorias extends TabPeliculas {

    public TabCategorias() {
        script = "getCategorias.php";
    }
}
