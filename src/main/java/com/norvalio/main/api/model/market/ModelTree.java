/*
 * Maps one tree node to the c_model_tree table, each row naming its node, its parent through
 * parentId and a nodePath string, plus a group, a user and a creation time. The entity only stores
 * these values: nothing here keeps parentId and nodePath consistent with each other or checks for
 * cycles, so code that adds or moves a node has to set both. Unlike MainOrg, no index is declared
 * on parentId, so this mapping adds none for fetching a node's children.
 */
package com.norvalio.main.api.model.market;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_model_tree",
       uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@SuppressWarnings("unused")
public class ModelTree extends IdColumn {

    @Column
    private String treeNode;
    @Column
    private String parentId;
    @Column
    private String nodePath;
    @Column
    private String groupId;
    @Column
    private String userId;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getTreeNode() {
        return treeNode;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNodePath() {
        return nodePath;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setTreeNode(String treeNode) {
        this.treeNode = treeNode;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // Keeps the caller's Date reference without copying it, so later changes to that object show
    // up in this entity.
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public ModelTree(String treeNode,
                     String parentId,
                     String nodePath,
                     String groupId,
                     String userId,
                     Date createTime) {
        this.treeNode = treeNode;
        this.parentId = parentId;
        this.nodePath = nodePath;
        this.groupId = groupId;
        this.userId = userId;
        this.createTime = createTime;
    }

    public ModelTree() {
    }
}
