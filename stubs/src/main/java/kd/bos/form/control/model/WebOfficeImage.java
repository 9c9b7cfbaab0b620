// Stand-in for the host platform: picture put at a bookmark of an office document.
package kd.bos.form.control.model;

public class WebOfficeImage {
    private String field;
    private String imageUrl;
    private WebOfficeImageStyle imageStyle;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public WebOfficeImageStyle getImageStyle() {
        return imageStyle;
    }

    public void setImageStyle(WebOfficeImageStyle imageStyle) {
        this.imageStyle = imageStyle;
    }

    @Override
    public String toString() {
        return field + "=" + imageUrl;
    }
}
