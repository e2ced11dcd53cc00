/*
 * A mapped superclass that adds a list of Property objects to IdColumn for subclass entities. The
 * list is marked transient, so it is not saved or loaded with the entity and must be filled and
 * stored separately.
 */
package com.norvalio.main.api.model.common;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * 带扩展属性列基类
 */
@MappedSuperclass
public class IdColumnAndExtendProps extends IdColumn {
    /**
     * It starts as an empty ArrayList, so the getter returns a usable list unless the setter is
     * given null.
     */
    @Transient
    protected List<Property> extendProps = new ArrayList<>();

    public List<Property> getExtendProps() {
        return extendProps;
    }

    public void setExtendProps(List<Property> extendProps) {
        this.extendProps = extendProps;
    }
}
