package anime.app.com.appnime;

/**
 * One anime as a grid card: thumbnail, banner ("portada" in CapitulosSerie), title, id and
 * synopsis.
 */
public class Card {

    private String imgURL;
    private String imgURL2;
    private String title;
    private String id;
    private String desc;

    public Card(String imgURL, String imgURL2, String title, String id, String desc) {
        this.imgURL = imgURL;
        this.imgURL2 = imgURL2;
        this.title = title;
        this.id = id;
        this.desc = desc;
    }

    public String getImgURL() {
        return imgURL;
    }

    public String getImgURL2() {
        return imgURL2;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }
}
