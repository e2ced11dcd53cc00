package com.norvalio.main.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.FatalBeanException;
import org.springframework.util.ClassUtils;

/**
 * Spring's BeanUtils plus copying that leaves target properties alone when the source value is null.
 */
public class BeanUtils extends org.springframework.beans.BeanUtils {

    public static void copyNotNullProperties(Object source, Object target) {
        copyNotNullProperties(source, target, null, null);
    }

    /**
     * Copies each readable source property to the same-named writable target property of a
     * compatible type when its value is not null. Names in ignoreProperties are skipped; names in
     * copyNullProperties are copied even when null. Both arrays may be null.
     */
    public static void copyNotNullProperties(Object source, Object target, String[] ignoreProperties, String[] copyNullProperties) {
        List<String> ignoreList = ignoreProperties != null ? Arrays.asList(ignoreProperties) : Collections.emptyList();
        List<String> nullList = copyNullProperties != null ? Arrays.asList(copyNullProperties) : Collections.emptyList();
        for (PropertyDescriptor targetPd : getPropertyDescriptors(target.getClass())) {
            Method writeMethod = targetPd.getWriteMethod();
            if (writeMethod == null || ignoreList.contains(targetPd.getName())) {
                continue;
            }
            PropertyDescriptor sourcePd = getPropertyDescriptor(source.getClass(), targetPd.getName());
            if (sourcePd == null || sourcePd.getReadMethod() == null) {
                continue;
            }
            Method readMethod = sourcePd.getReadMethod();
            if (!ClassUtils.isAssignable(writeMethod.getParameterTypes()[0], readMethod.getReturnType())) {
                continue;
            }
            try {
                readMethod.setAccessible(true);
                Object value = readMethod.invoke(source);
                if (value != null || nullList.contains(targetPd.getName())) {
                    writeMethod.setAccessible(true);
                    writeMethod.invoke(target, value);
                }
            } catch (Exception e) {
                throw new FatalBeanException("Could not copy property '" + targetPd.getName() + "' from source to target", e);
            }
        }
    }
}
