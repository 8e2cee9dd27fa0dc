package jp.co.galsaza.beebea;

/**
 * Plain holder for a category id and name. Nothing is validated, and both fields stay null until
 * set.
 */
public class CategoryList {
	// variables
	private String _strCategoryId;
	private String _strCategoryName;
	
	/**
	 * @return the _strCategoryName
	 */
	public String getCategoryName() {
		return _strCategoryName;
	}
	/**
	 * @param strCategoryName the _strCategoryName to set
	 */
	public void setCategoryName(String strCategoryName) {
		_strCategoryName = strCategoryName;
	}
	
	/**
	 * @return the _strCategoryId
	 */
	public String getCategoryId() {
		return _strCategoryId;
	}
	/**
	 * @param strCategoryId the _strCategoryId to set
	 */
	public void setCategoryId(String strCategoryId) {
		this._strCategoryId = strCategoryId;
	}

	
}
