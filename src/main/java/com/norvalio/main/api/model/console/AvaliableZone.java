/*
 * Stores a zone with its name, description and region id in c_zone, and Hibernate caches the rows
 * read-write. The two transient lists group related servers and clouds in memory only.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.paracloud.ParaCloud;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_zone", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AvaliableZone extends IdColumn {
	
	@Column
	private String name;
	@Column
	private String descri;
	@Column
	private String regionId;
	// Declared as datetime with TIMESTAMP precision, so both the date and the time of creation are
	// kept.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	// Starts empty, so objects built by the no-args constructor, as Hibernate builds them, can be
	// added to without a null check. The all-args constructor replaces the list with whatever is
	// passed, including null.
	@Transient
	private List<WiseServer> wiseServers=new ArrayList<>();
	@Transient
	private List<ParaCloud> paraClouds=new ArrayList<>();
}
