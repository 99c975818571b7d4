package com.syvobex.express.entity;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A call (IVR) or SMS template held in memory: header and content hold {param} placeholders, and
 * values[i] is the value of params[i]. The views write into getValues() directly. Rows of the
 * IVRTemplate table only carry id, userId, header, content and type.
 */
@Table(name="IVRTemplate")
public class IVRTemplate {

	@Id(column="id")
	private String id;
	private String userId;//所属快递员
	private String header;//模板头部
	private String content;//模板内容
	/**
	 * params and values are parallel arrays. fill stops at the shorter one.
	 */
	private String[] params;//参数名
	private String[] values;//参数值
	private int type;//发送类型

	public IVRTemplate() {
	}

	public IVRTemplate(String id, String header, String content, String[] params,
			String[] values, int type) {
		this.id = id;
		this.header = header;
		this.content = content;
		this.params = params;
		// The arrays are kept as given, so writes through getValues() show up in getHeader and
		// getContent.
		this.values = values;
		this.type = type;
	}

	/**
	 * The header with each {param} whose value is non-empty replaced; placeholders of empty
	 * values stay.
	 */
	public String getHeader() {
		return fill(header);
	}

	/**
	 * The content with each {param} whose value is non-empty replaced; placeholders of empty
	 * values stay, so "{place}" in the result means the place is not filled in yet. A value
	 * stored as "place|deposit" is put in as the place alone, as the edit view shows it.
	 */
	public String getContent() {
		return fill(content);
	}

	private String fill(String text) {
		if (text == null || params == null || values == null)
			return text;
		String result = text;
		for (int i = 0; i < params.length && i < values.length; i++) {
			// An empty param name is skipped, so "{}" is never replaced.
			if (params[i] != null && params[i].length() > 0 && values[i] != null
					&& values[i].length() > 0) {
				String value = values[i];
				// A value starting with "|" is used whole, since only indexOf > 0 cuts. For
				// example, "Gate 3|5" gives "Gate 3".
				if (value.indexOf("|") > 0) {
					value = value.substring(0, value.indexOf("|"));
				}
				// Replaces every occurrence of the placeholder, not only the first.
				result = result.replace("{" + params[i] + "}", value);
			}
		}
		return result;
	}

	/**
	 * The values in param order, joined with ",", for the call record's template id. An empty
	 * value is written as its param's name when keepEmptyName is set (so "number" can later be
	 * replaced by the record's flag). A place stored as "place|deposit" keeps its "|deposit" part
	 * only when withDeposit is set.
	 */
	public String getParamValues(boolean keepEmptyName, boolean withDeposit) {
		StringBuilder sb = new StringBuilder();
		// A null params gives "" whatever values holds.
		if (params == null)
			return "";
		for (int i = 0; i < params.length; i++) {
			// When values is shorter than params, the missing tail counts as empty.
			String value = (values != null && i < values.length) ? values[i] : null;
			if (value == null || value.length() == 0) {
				// For example, params {"place","number"} with values {"Gate 3|5",""} gives "Gate
				// 3,number" when keepEmptyName is set and withDeposit is not.
				value = keepEmptyName && params[i] != null ? params[i] : "";
			} else if (!withDeposit && value.indexOf("|") > 0) {
				value = value.substring(0, value.indexOf("|"));
			}
			if (i > 0)
				sb.append(",");
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * The values in param order joined with "," (null as ""), the valueSequ of an SMSTemplate.
	 */
	public String getSMSParamValues() {
		StringBuilder sb = new StringBuilder();
		// Unlike getParamValues, this follows values, not params, and never cuts at "|".
		if (values == null)
			return "";
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(values[i] == null ? "" : values[i]);
		}
		return sb.toString();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getTemplateHeader() {
		return header;
	}
	public String getTemplateContent() {
		return content;
	}
	public String[] getParams() {
		return params;
	}
	public String[] getValues() {
		return values;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

}
