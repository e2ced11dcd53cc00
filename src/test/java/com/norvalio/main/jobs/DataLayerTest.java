/*
 * Checks UserManager's filter strings, paging and id assignment. Each test starts from three users
 * saved under a fresh random prefix, so rows from other tests never match. Filters take the form
 * field#OPERATOR#value and are joined with "_&_" for AND or "_|_" for OR. names() ANDs a LIKE on
 * the prefix with the filter under test and strips the prefix, so expectations read "a", "b", "c".
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.ClassifiedLevel;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.module.account.UserManager;

/** The filter strings, paging and ids that every list job rests on, through a real manager on MariaDB. */
class DataLayerTest extends ServiceTest {

	@Autowired
	private UserManager userManager;
	private String prefix;

	/**
	 * The creation time is parsed in the JVM's default time zone before the user is saved.
	 */
	private User user(String name, boolean active, int loginTimes, ClassifiedLevel level, String created) throws Exception {
		User user = new User();
		user.setUsername(prefix + name);
		user.setActive(active);
		user.setLoginTimes(loginTimes);
		user.setClassifiedLevel(level);
		user.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(created));
		return userManager.saveOrUpdate(user);
	}

	private Set<String> names(String filter) {
		return userManager.getByFilter("username#LIKE#" + prefix + "%_&_" + filter).stream()
				.map(u -> u.getUsername().substring(prefix.length())).collect(Collectors.toSet());
	}

	@BeforeEach
	void users() throws Exception {
		// Eight characters of a random UUID make the prefix for this test's users.
		prefix = "dl" + UUID.randomUUID().toString().substring(0, 8);
		user("a", true, 1, ClassifiedLevel.GENERAL_LEVEL, "2020-01-02 00:00:00");
		// b gets its remark in a second save, making b the only user with a non-null remark.
		User b = user("b", false, 2, ClassifiedLevel.IMPORTANT_LEVEL, "2021-05-06 10:00:00");
		b.setRemark("r");
		userManager.saveOrUpdate(b);
		user("c", false, 3, ClassifiedLevel.GENERAL_LEVEL, "2022-01-01 00:00:00");
	}

	@Test
	void filterStrings() {
		assertEquals(Set.of("a"), names("active#EQUAL#true"));
		assertEquals(Set.of("b", "c"), names("loginTimes#GREATER_THAN#1"));
		assertEquals(Set.of("a", "c"), names("classifiedLevel#EQUAL#GENERAL_LEVEL"));
		assertEquals(Set.of("b"), names("remark#NOT_NULL#"));
		assertEquals(Set.of("a", "c"), names("remark#IS_NULL#"));
		// A date-only value is compared against that day's start: b and c are later, a is earlier.
		assertEquals(Set.of("b", "c"), names("createTime#GREATER_THAN#2021-01-01"));
		// A numeric value is read as epoch milliseconds; only a was created before 1600000000000.
		assertEquals(Set.of("a"), names("createTime#LESS_THAN#" + 1600000000000L));
		// One second after b's creation time excludes b, so the time of day is compared and not
		// just the date.
		assertEquals(Set.of("c"), names("createTime#GREATER_THAN#2021-05-06 10:00:01"));
		// An empty IN list matches nothing, and an empty NOT_IN list matches every user.
		assertEquals(Set.of(), names("username#IN#"));
		assertEquals(Set.of("a", "b", "c"), names("username#NOT_IN#"));
		// IN takes comma-separated values.
		assertEquals(Set.of("a", "b"), names("username#IN#" + prefix + "a," + prefix + "b"));
		// "_|_" alone makes one OR filter
		assertEquals(Set.of("a", "c"), userManager.getByFilter("username#EQUAL#" + prefix + "a_|_username#EQUAL#" + prefix + "c")
				.stream().map(u -> u.getUsername().substring(prefix.length())).collect(Collectors.toSet()));
		// values are not trimmed
		assertEquals(Set.of(), names("username#EQUAL# " + prefix + "a"));
	}

	@Test
	void pagingAndIds() {
		PageInput page = new PageInput();
		page.setRows(2);
		page.setPage(1);
		page.setSort("username");
		// Page numbers start at 0: with 2 rows per page sorted by username, page 1 holds only c.
		// The total is 3 and there are 2 pages, which is 3 / 2 rounded up.
		PageBean<User> bean = userManager.getByPageFilter(page, null, "username#LIKE#" + prefix + "%");
		assertEquals(3, bean.getTotal());
		assertEquals(2, bean.getTotalPage());
		assertEquals(List.of(prefix + "c"), bean.getData().stream().map(User::getUsername).collect(Collectors.toList()));

		User assigned = new User();
		assigned.setUsername(prefix + "d");
		assigned.setId(prefix + "-id");
		// An id set before saving is kept.
		assertEquals(prefix + "-id", userManager.saveOrUpdate(assigned).getId());
		User blank = new User();
		blank.setUsername(prefix + "e");
		blank.setId("");
		// An empty id counts as none, so a new non-empty id is generated on save.
		String id = userManager.saveOrUpdate(blank).getId();
		assertNotNull(id);
		assertNotEquals("", id);
	}
}
