/*
 * WebviewActivity screen whose getUrl returns the prize page endpoint.
 */
package jp.co.galsaza.beebea;

public class PrizemailActivity extends WebviewActivity {
    protected String getUrl() {
        return "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api/prize";
    }
}
