/*
 * Carries an extension row both as stored and as sent to clients. JSON output drops null fields
 * and the two raw i18n fields, so a response shows only the set values plus the localized label
 * and description collections. The same class serves as a query filter, where a null field means
 * no filter on it. The numeric fields are boxed Integers, so an unset value stays null and differs
 * from 0.
 */
package com.ibm.cfm.extension;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.rest.DataImpl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An extension row of cfconfig.extensions. Every field starts null, so a query object carries only
 * the filters that were set. _label and _description hold the stored i18n text ({"group","key"} or
 * plain text) and stay out of JSON; label and description are the localized collections.
 */
@JsonIgnoreProperties({ "_label", "_description" })
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Extension extends DataImpl {

    private static final long serialVersionUID = 1L;

    private String name;
    // Hidden from JSON in both directions by @JsonIgnoreProperties, so it is set only from server
    // code, never from a request body.
    private String _label;
    private String _description;
    private I18nCollection label;
    private I18nCollection description;
    // This and the Integer fields below are boxed so that NON_NULL inclusion can omit them when
    // unset.
    private Integer typeId;
    private String solutionType;
    private Integer defaultExtension;
    private Integer readOnly;
    private Integer multiple;
    private Integer write;
    private String pathLocation;
    private String pathName;
    private String module;
    private Integer toggle;

    // Writes the id inherited from DataImpl, which lets a query or a row object carry an id.
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Jackson would expose get_label as a property named _label; the class-level ignore list is
    // what keeps it out.
    public String get_label() {
        return _label;
    }

    public void set_label(String _label) {
        this._label = _label;
    }

    public String get_description() {
        return _description;
    }

    public void set_description(String _description) {
        this._description = _description;
    }

    public I18nCollection getLabel() {
        return label;
    }

    public void setLabel(I18nCollection label) {
        this.label = label;
    }

    public I18nCollection getDescription() {
        return description;
    }

    public void setDescription(I18nCollection description) {
        this.description = description;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public String getSolutionType() {
        return solutionType;
    }

    public void setSolutionType(String solutionType) {
        this.solutionType = solutionType;
    }

    public Integer getDefaultExtension() {
        return defaultExtension;
    }

    public void setDefaultExtension(Integer defaultExtension) {
        this.defaultExtension = defaultExtension;
    }

    public Integer getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Integer readOnly) {
        this.readOnly = readOnly;
    }

    public Integer getMultiple() {
        return multiple;
    }

    public void setMultiple(Integer multiple) {
        this.multiple = multiple;
    }

    public Integer getWrite() {
        return write;
    }

    public void setWrite(Integer write) {
        this.write = write;
    }

    public String getPathLocation() {
        return pathLocation;
    }

    public void setPathLocation(String pathLocation) {
        this.pathLocation = pathLocation;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Integer getToggle() {
        return toggle;
    }

    public void setToggle(Integer toggle) {
        this.toggle = toggle;
    }
}
