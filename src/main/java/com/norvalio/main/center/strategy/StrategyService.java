/*
 * Keeps an in-memory registry of Strategy implementations and applies stored RunStrategy records
 * to a resource. getRunStrategies picks the records for a resource and falls back to product-wide
 * defaults per strategy type. The pre- and post-account runners sort records by priority, build a
 * Strategy for each from the registry and call it in that order. Every five minutes the scheduled
 * run() deletes expired RunStrategy and SaleStrategy records. The registry is filled in the
 * start-up hook, so lookups made before it runs find no strategy.
 */
package com.norvalio.main.center.strategy;

import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.SaleStrategy;
import com.norvalio.main.api.model.billing.strategy.Strategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.strategy.impl.RewardStrategy;
import com.norvalio.main.module.billing.RunStrategyManager;
import com.norvalio.main.module.billing.SaleStrategyManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class StrategyService implements ApplicationRunner,ApplicationContextAware,Task {

    private Logger logger = LoggerFactory.getLogger(StrategyService.class);

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private RunStrategyManager runStrategyManager;

    @Autowired
    private SaleStrategyManager saleStrategyManager;

    private ApplicationContext context;

    /**
     * Registry of strategy prototypes. When two entries share a type, insertion order decides
     * which one findFirst picks.
     */
    private List<Strategy> registers = new ArrayList<Strategy>();

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        // Six-field cron: fires at second 0 of every fifth minute and calls run() on this
        // instance.
        scheduleService.submitTask(UUID.randomUUID().toString(),"clean expire strategy", "0 */5 * * * ?", this, null);

        //注册奖励策略
        registers.add(new RewardStrategy());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public TaskResult run() {
        List<RunStrategy> runStrategies = runStrategyManager.findAll();
        for(RunStrategy runStrategy : runStrategies) {
            //如果已经过期
            if(System.currentTimeMillis() - runStrategy.getExpireTime() > 0) {
                // Deleted only when strictly past expireTime, in epoch milliseconds; a record
                // expiring at this exact millisecond is kept.
                runStrategyManager.delete(runStrategy.getId());
            }
        }

        List<SaleStrategy> saleStrategies = saleStrategyManager.findAll();
        for(SaleStrategy saleStrategy : saleStrategies) {
            //如果已经过期
            if(System.currentTimeMillis() - saleStrategy.getExpireTime() > 0) {
                saleStrategyManager.delete(saleStrategy.getId());
            }
        }
        // Always reports success.
        return new TaskResult(true,"");
    }

    //根据策略反射出对应的实现
    private Strategy reflectStrategy(RunStrategy runStrategy) {
        // Types are matched ignoring case. An unregistered type gives null, and both runners drop
        // it.
        Strategy strategy = registers.stream().filter(p -> p.getType().compareToIgnoreCase(runStrategy.getStrategyType()) == 0).findFirst().orElse(null);
        if(strategy == null) {
            return null;
        }
        // Asks the registered instance for a new Strategy built from this record's payload.
        return strategy.newInstance(runStrategy.getPayload());
    }

    /**
     * 获取资源需要执行的策略列表
     * @param resourceId
     * @param product
     * @param billType
     * @return
     */
    public List<RunStrategy> getRunStrategies(String resourceId, String product,String billType) {
        // Only types whose registered strategy supports this product and bill type are queried.
        List<String> strategyTypes = registers.stream().filter(p -> p.isStrategySupport(product,billType)).map(p -> p.getType()).collect(Collectors.toList());
        // Filter syntax is field#OP#value, with clauses joined by "_&_". This query selects
        // records bound to this resource.
        List<RunStrategy> userRunStrategies = runStrategyManager.getByFilter("resourceId#EQUAL#"+resourceId +  "_&_product#EQUAL#" + product + "_&_strategyType#IN#"+ StringUtil.join(strategyTypes));
        // Wrapping the list in ";" makes indexOf match whole type names. With ";RA;RB;" a default
        // type "R" searches for ";R;" and is not found.
        String typeIds = ";" + StringUtil.join(userRunStrategies.stream().map(p -> p.getStrategyType()).collect(Collectors.toList()),";") + ";";
        // Product-wide defaults are stored with a null resourceId.
        List<RunStrategy> defaultRunStrategies = runStrategyManager.getByFilter("resourceId#IS_NULL#_&_product#EQUAL#" + product + "_&_strategyType#IN#"+ StringUtil.join(strategyTypes));
        for(RunStrategy run : defaultRunStrategies) {
            // A default is added only for a type that has no resource-specific record, so resource
            // records win. Several defaults of one missing type are all added.
            if(typeIds.indexOf(";" + run.getStrategyType() + ";") < 0) {
                userRunStrategies.add(run);
            }
        }
        return userRunStrategies;
    }

    //运行开通后的资源策略
    public void runStrategyPostAccount(List<RunStrategy> runStrategies,Object userResource) {
        // Sorts the caller's list in place, in ascending priority.
        Collections.sort(runStrategies,new Comparator<RunStrategy>() {
            @Override
            public int compare(RunStrategy o1, RunStrategy o2) {
                return o1.getPriority() - o2.getPriority();
            }
        });
        // Records whose type is not registered are silently skipped.
        List<Strategy> strategies = runStrategies.stream().map(p->reflectStrategy(p)).filter(p -> p!=null).collect(Collectors.toList());
        for(Strategy strategy : strategies) {
            strategy.postAccount(userResource);
        }
    }

    //运行开通前的资源策略
    public StrategyPayload runStrategyPreAccount(List<RunStrategy> runStrategies, StrategyPayload strategyPayload, Object userResource) {
        //根据优先级升序进行排序
        Collections.sort(runStrategies,new Comparator<RunStrategy>() {
            @Override
            public int compare(RunStrategy o1, RunStrategy o2) {
                return o1.getPriority() - o2.getPriority();
            }
        });
        List<Strategy> strategies = runStrategies.stream().map(p->reflectStrategy(p)).filter(p -> p!=null).collect(Collectors.toList());
        StrategyPayload payload = strategyPayload;
        for(Strategy strategy : strategies) {
            // Each strategy receives the previous one's output. With priorities 2 and 1, priority
            // 1 runs first and its payload feeds priority 2.
            payload = strategy.preAccount(payload,userResource);
        }
        // An empty or all-unregistered list returns the input payload unchanged.
        return payload;
    }

    public List<Strategy> getRegisterStrategies() {
        // Returns the registry list itself.
        return this.registers;
    }
}
