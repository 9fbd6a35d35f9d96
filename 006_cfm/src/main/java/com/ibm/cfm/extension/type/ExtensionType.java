package com.ibm.cfm.extension.type;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.rest.DataImpl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An extension type row of cfconfig.extension_types; a type may belong to a parent type. Every field
 * starts null, so a query object carries only the filters that were set. _label holds the stored
 * i18n text and stays out of JSON; label is the localized collection.
 */
@JsonIgnoreProperties({ "_label" })
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ExtensionType extends DataImpl {

    private static final long serialVersionUID = 1L;

    private String type;
    private Integer parentId;
    private String _label;
    private I18nCollection label;

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public String get_label() {
        return _label;
    }

    public void set_label(String _label) {
        this._label = _label;
    }

    public I18nCollection getLabel() {
        return label;
    }

    public void setLabel(I18nCollection label) {
        this.label = label;
    }
}
