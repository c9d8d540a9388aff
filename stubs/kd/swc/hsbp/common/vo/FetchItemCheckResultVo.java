/* Replacement for the salary library's result of checking fetch items: a result code and the items it names. */
package kd.swc.hsbp.common.vo;

public class FetchItemCheckResultVo {
    private String result;
    private String fetchItemList;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFetchItemList() {
        return fetchItemList;
    }

    public void setFetchItemList(String fetchItemList) {
        this.fetchItemList = fetchItemList;
    }
}
