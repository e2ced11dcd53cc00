/*
 * Resolves two computed fields of a VmTemplate, a Boolean private flag and a Date period, each
 * through its own loader. Both lookups use the template's wise server id as the key rather than
 * the template's own id.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.graphql.loader.console.VmTemplatePeriodBatchLoader;
import com.norvalio.main.graphql.loader.console.VmTemplatePrivateBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmTemplateResolver implements GraphQLResolver<VmTemplate> {
  @Autowired
  private VmTemplatePrivateBatchLoader vmTemplatePrivateBatchLoader;
  @Autowired
  private VmTemplatePeriodBatchLoader vmTemplatePeriodBatchLoader;

  /**
   * Because the key is the wise server id, templates that share a wise server get the same key in
   * both methods.
   */
  public CompletableFuture<Boolean> isPrivate(VmTemplate template, DataFetchingEnvironment env) {
    return vmTemplatePrivateBatchLoader.loadData(template.getWiseServerId(), env);
  }

  public CompletableFuture<Date> period(VmTemplate template, DataFetchingEnvironment env) {
    return vmTemplatePeriodBatchLoader.loadData(template.getWiseServerId(), env);
  }
}
