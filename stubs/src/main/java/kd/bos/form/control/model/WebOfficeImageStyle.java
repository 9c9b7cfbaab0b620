// Stand-in for the host platform: size of a picture put in an office document.
package kd.bos.form.control.model;

public class WebOfficeImageStyle {
    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
