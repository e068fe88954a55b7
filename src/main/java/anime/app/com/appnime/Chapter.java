package anime.app.com.appnime;

/**
 * One chapter row: its title, its cid, whether this user has opened it ("1") and an icon URL. The
 * third constructor argument is null from every caller and is not kept.
 */
public class Chapter {

    private String titulo;
    private String id;
    private String viewed;
    private String icon;

    public Chapter(String titulo, String id, String url, String viewed, String icon) {
        this.titulo = titulo;
        this.id = id;
        this.viewed = viewed;
        this.icon = icon;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getId() {
        return id;
    }

    public String getViewed() {
        return viewed;
    }

    public String getIcon() {
        return icon;
    }
}
