/*
 * Maps one row of table c_data_classified, which assigns a ClassifiedLevel to a file or folder
 * path. Only these two values are declared here. Hibernate caches the entity with a read-write
 * strategy.
 */
package com.norvalio.main.api.model.diskexplore;

import com.norvalio.main.api.model.account.ClassifiedLevel;
import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * filepath is a longtext column, so long, deeply nested paths are not cut to the default column
 * length. classifiedLevel is nullable and saved as the enum constant's name, so renaming a
 * constant makes rows that hold the old name fail to load.
 */
@Entity
@Table(name = "c_data_classified", uniqueConstraints = { @UniqueConstraint(columnNames = "id") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DataClassified extends IdColumnAndExtendProps {
	/**
	 * 文件路径，文件夹层级路径
	 */
	@Column(columnDefinition = "longtext")
	private String filepath;

	/**
	 * 数据保密等级
	 */
	@Column(nullable = true)
	@Enumerated(EnumType.STRING)
	private ClassifiedLevel classifiedLevel;

	public String getFilepath() {
		return filepath;
	}

	public ClassifiedLevel getClassifiedLevel() {
		return classifiedLevel;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public void setClassifiedLevel(ClassifiedLevel classifiedLevel) {
		this.classifiedLevel = classifiedLevel;
	}

	// Sets only the path and the level, and a null level is allowed because the column is
	// nullable.
	public DataClassified(String filepath, ClassifiedLevel classifiedLevel) {
		this.filepath = filepath;
		this.classifiedLevel = classifiedLevel;
	}

	// JPA calls this when it loads a row, and both fields start out null.
	public DataClassified() {
	}

}
