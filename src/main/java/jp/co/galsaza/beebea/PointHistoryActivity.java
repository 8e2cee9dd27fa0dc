/*
 * WebviewActivity screen that shows the point payment history page returned by getUrl.
 */
package jp.co.galsaza.beebea;

public class PointHistoryActivity extends WebviewActivity {


     protected String getUrl(){
        return  "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api/pointpaymenthistory";
    }

}
