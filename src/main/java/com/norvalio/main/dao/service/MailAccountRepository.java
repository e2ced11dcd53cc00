/*
 * Repository for MailAccount entities that adds one native query. The query finds external orders
 * whose account equals either argument, follows each to its sales user and then to that user's
 * group, and reads the group's mailPrefer property.
 */
package com.norvalio.main.dao.service;

import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

/**
 * Because the query uses MAX, it always yields a single value; when no row matches, that value is
 * NULL, so the Optional comes back empty.
 */
public interface MailAccountRepository extends BaseRepository<MailAccount> {
	
	/**
	 * 获取外部工单（web或微信），销售设置的邮件接收账号
	 * @param externalId 外部工单账号
	 * @param openId 外部工单账号
	 * @return 邮件接收账号
	 */
	@Query(value = "select MAX(d.prop_value) as mail from c_property d join (\n" + 
			"\tselect b.group_id from c_user b join (\n" + 
			"\t\tselect a.sales from c_external_order a WHERE a.account = ?1 || a.account = ?2\n" + 
			"\t) c on b.id = c.sales\n" + 
			") e on d.target_id = e.group_id where d.prop_key = 'mailPrefer'", nativeQuery = true)
	Optional<String> findExternalOrderMailPrefer(String externalId, String openId);
}
