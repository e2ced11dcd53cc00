package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.SaleStrategy;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.external.CommitFlowStateInput;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.model.external.card.CardStatus;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.external.points.PointsCharge;
import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.model.workorder.Workorder;
import com.norvalio.main.api.model.workorder.WorkorderDetail;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.external.ExternalService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.RunStrategyManager;
import com.norvalio.main.module.billing.SaleStrategyManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.card.CardManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.external.points.AccountPointsManager;
import com.norvalio.main.module.external.points.PointsChargeManager;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.module.operation.ScriptViewManager;
import com.norvalio.main.module.process.ProcessManager;
import com.norvalio.main.module.service.MailAccountManager;
import com.norvalio.main.module.workorder.WorkorderDetailManager;
import com.norvalio.main.module.workorder.WorkorderManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.MessageBuilder;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver
{
	private static final Logger logger = LoggerFactory.getLogger(MutationResolver.class);
	@Autowired
	private BusinessFlowManager businessFlowManager;

	@Autowired
	private ExternalService externalService;

	@Autowired
	private RunStrategyManager runStrategyManager;

	@Autowired
	private SaleStrategyManager saleStrategyManager;

	@Lazy
	@Autowired
	private UserManager userManager;

	@Autowired
	private MailAccountManager mailAccountManager;

	@Autowired
	private ScriptViewManager scriptViewManager;

	@Autowired
	private GroupManager groupManager;

	@Autowired
	private PhysicsServerPoolManager physicsServerPoolManager;

	@Autowired
	private ExternalOrderManager externalOrderManager;

	@Autowired
	private WorkorderDetailManager workorderDetailManager;

	@Autowired
	private WorkorderManager workorderManager;

	@Autowired
    private PointsManager pointsManager;

	@Autowired
    private CardManager cardManager;
	
	@Autowired
    private AccountPointsManager accountPointsManager;
	
	@Autowired
	private PointsChargeManager pointsChargeManager;
	
	@Autowired
	private ProcessManager processManager;

	@AuditLog(description = "创建PhysicsServerPool", type = "update")
	public PhysicsServerPool createPhysicsServerPool(PhysicsServerPool pool)
	{
		return physicsServerPoolManager.saveOrUpdate(pool);
	}

	@AuditLog(description = "删除PhysicsServerPool", type = "update")
	public PhysicsServerPool deletePhysicsServerPool(String id)
	{
		return physicsServerPoolManager.delete(id);
	}

	@AuditLog(description = "编辑PhysicsServerPool", type = "update")
	public PhysicsServerPool updatePhysicsServerPool(PhysicsServerPool pool)
	{
		PhysicsServerPool newPool = physicsServerPoolManager.copyUpdateProps(pool);
		return physicsServerPoolManager.saveOrUpdate(newPool);
	}

	@AuditLog(description = "创建新的流程", type = "update")
	public BusinessFlow createBusinessFlow(BusinessFlow flow)
	{
		flow = businessFlowManager.saveOrUpdate(flow);
		try {
			ExternalOrder externalOrder = externalOrderManager.getById(flow.getExternalOrderId());
			User sale = userManager.getById(externalOrder.getSales());

			// 确定某个销售对应的服务团队
			// 1)	如果订单中没有选择服务人员，则为销售所在组中的所有服务管理员
			// 2)	如果订单中有选择服务人员，则为订单中选择的服务人员。
			List<User> serviceUsers = new ArrayList<User>();
			if(externalOrder.getService() != null && !externalOrder.getService().isEmpty()) {
				User serviceUser = userManager.getById(externalOrder.getService());
				serviceUsers.add(serviceUser);
			} else {
				serviceUsers = CloudUtils.getUsersWithRole("服务管理员", sale.getGroupId());
			}

			// 相关的邮件提醒
			// 提醒对象（抄送）：运营经理、以及订单的运营人员
			Set<String> operationEmails = new HashSet<String>();
			if(externalOrder.getOperationer() != null && !externalOrder.getOperationer().isEmpty()) {
				User operationUser = userManager.getById(externalOrder.getOperationer());
				if(operationUser.getEmail() != null && !operationUser.getEmail().isEmpty()) {
					operationEmails.add(operationUser.getEmail());
				}
			}
			List<User> operationUsers = CloudUtils.getUsersWithRole("运营经理");
			for(User operationUser : operationUsers){
				if(operationUser.getEmail() != null && !operationUser.getEmail().isEmpty()) {
					operationEmails.add(operationUser.getEmail());
				}
			}

			for(User report : serviceUsers) {
				if(report.getEmail() != null && !report.getEmail().isEmpty()){
					EmailTemplate.sendNewOrderNotify(
							report,
							sale,
							externalOrder,
							flow,
							operationEmails,
							new HashSet<String>(),
							null
					);
				}
			}
			MessageBuilder
					.MESSAGE("externalOrder.newOrder")
					.setTitleFormat(externalOrder.getCode())
					.setMessageFormat(externalOrder.getCode())
					.report(serviceUsers);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return flow;
	}

	@AuditLog(description = "编辑流程", type = "update")
	public BusinessFlow updateBusinessFlow(BusinessFlow flow)
	{
		BusinessFlow sourceFlow = businessFlowManager.getById(flow.getId());
		if((sourceFlow.getDeployer() == null && flow.getDeployer() != null) ||
				(flow.getDeployer() != null && flow.getDeployer().compareToIgnoreCase(sourceFlow.getDeployer()) != 0)) {
			//deployer 有变化
			ExternalOrder sourceOrder = externalOrderManager.getById(sourceFlow.getExternalOrderId());
			//通知服务人员、运营人员和部署人员
			List<User> reportUsers = new ArrayList<User>();
			reportUsers.add(userManager.getById(sourceOrder.getService()));
			reportUsers.add(userManager.getById(sourceOrder.getOperationer()));
			reportUsers.add(userManager.getById(flow.getDeployer()));
			JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
			User user = verifResult.getUser();
			//Email
			//1)    提醒对象（收件人）：	业务流程中相关人员
			//2)    提醒对象（抄送）：	操作人
			for(User report : reportUsers){
				if(report.getEmail() != null && !report.getEmail().isEmpty()) {
					HashSet<String> cc = new HashSet<String>();
					cc.add(user.getEmail());
					EmailTemplate.sendExternalOrderNotify(report, sourceOrder, report.getUsername(), flow, cc, new HashSet<String>(), null);
				}
			}
		}
		return businessFlowManager.saveOrUpdate(flow);
	}

	@AuditLog(description = "删除流程", type = "update")
	public BusinessFlow deleteBusinessFlow(String id)
	{
		return businessFlowManager.delete(id);
	}

	@AuditLog(description = "提交流程状态", type = "update")
	public BusinessFlow commitBusinessFlow(CommitFlowStateInput commit)
	{
		BusinessFlow flow = businessFlowManager.getById(commit.getFlowId());
		ExternalOrder order = externalOrderManager.getById(flow.getExternalOrderId());
		if(order.getService() == null || order.getService().isEmpty()){
			JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
			order.setService(verifResult.getUser().getId());
			order = externalOrderManager.saveOrUpdate(order);
		}
		return externalService.commitSyncState(commit.getFlowId(), commit.getUserId(), commit.getMessage(), commit.getExtra(), commit.getEvent());
	}

	@AuditLog(description = "创建Points", type = "update")
    public List<Points> createPoints(List<Points> points)
    {
    		List<Points> result = new ArrayList<>();
     		for (Points pointsBill: points) {
       			pointsManager.saveOrUpdate(pointsBill);
       			result.add(pointsBill);
       		}
    		return result;
    }

	@AuditLog(description = "更新Points", type = "update")
    public Points updatePoints(Points points)
    {
        Points newPoints = pointsManager.copyUpdateProps(points);
        return pointsManager.saveOrUpdate(newPoints);
    }

	@AuditLog(description = "删除Points", type = "update")
    public Points deletePoints(String id)
    {
		return pointsManager.delete(id);
    }

    @AuditLog(description = "创建Card", type = "update")
    public Card createCard(Card card)
    {
		return cardManager.saveOrUpdate(card);
    }

    @AuditLog(description = "更新Card", type = "update")
    public Card updateCard(Card card)
    {
    		if(card.getStatus().compareTo(CardStatus.REFUSE) == 0) {
    			String[] pointsIds = card.getPointsId().split(",");
    			for(String pointsId: pointsIds) {
    				Points points = pointsManager.getById(pointsId);
    				ExternalOrder order = externalOrderManager.getById(points.getOrderId());
        			Points rebackPoints = new Points();
        			rebackPoints.setPoints(points.getPoints());
        			rebackPoints.setDescri("订单" + order.getCode() + "积分提取失败，返回积分！");
        			rebackPoints.setRemark(card.getReason());
        			rebackPoints.setCreateTime(new Date());
        			rebackPoints.setAccount(points.getAccount());
        			
        			pointsManager.saveOrUpdate(rebackPoints);
        			
        			List<AccountPoints> accountPoints = accountPointsManager.getByFilter("targetId#EQUAL#"+points.getAccount());
        			AccountPoints account = accountPoints.get(0);
        			account.setPoints(account.getPoints()+points.getPoints());
        			accountPointsManager.saveOrUpdate(account);
    			}
     		}
    		Card newCard = cardManager.copyUpdateProps(card);
        return cardManager.saveOrUpdate(newCard);
    }

    @AuditLog(description = "创建账户积分", type = "update")
    public AccountPoints createAccountPoints(AccountPoints accountPoints)
    {
		List<AccountPoints> accounts = accountPointsManager.getByFilter("targetId#EQUAL#"+accountPoints.getTargetId());
		if(accounts.isEmpty()) {
			return accountPointsManager.saveOrUpdate(accountPoints);
		}else {
			AccountPoints account = accounts.get(0);
			account.setPoints(account.getPoints()+accountPoints.getPoints());
			return accountPointsManager.saveOrUpdate(account);
		}
    }
    
    @AuditLog(description = "更新账户积分", type = "update")
    public AccountPoints updateAccountPoints(String accountId, Double points){

        List<AccountPoints> accounts = accountPointsManager.getByFilter("targetId#EQUAL#"+accountId);
        AccountPoints account = accounts.get(0);
        account.setPoints(account.getPoints()-points);
        return accountPointsManager.saveOrUpdate(account);
    }

    @AuditLog(description = "创建PointsCharge", type = "update")
	public PointsCharge createPointsCharge(PointsCharge pointsCharge) {
		String today = DateUtil.formatDate(new Date(), "yyyyMMdd");
  		List<PointsCharge> pointsCharges = pointsChargeManager.getByFilter("code#LIKE#PC-" + DateUtil.formatDate(new Date(), "yyyyMMdd") + "%");
		pointsCharge.setCode("PC-" + today + StringUtils.leftPad(String.valueOf(pointsCharges.size() + 1), 4, "0"));

		try {
			String accountName = "";
			List<User> users = userManager.getByFilter("id#EQUAL#"+pointsCharge.getTargetId());
			List<Group> groups = groupManager.getByFilter("id#EQUAL#"+pointsCharge.getTargetId());


			if(users.size() > 0){
				accountName = users.get(0).getUsername();
			}
			if(groups.size() > 0 ){
				accountName = groups.get(0).getName();
			}
			//消息通知运营经理有新的积分充值申请。
			List<User> approvalUsers = CloudUtils.getUsersWithRole("运营经理");
			List<User> reportUsers = new ArrayList<>();
			reportUsers.addAll(approvalUsers);
			MessageBuilder
					.MESSAGE("charge.accountCharge")
					.setTitleFormat(accountName)
					.setMessageFormat(accountName, pointsCharge.getPoint(),pointsCharge.getCode())
					.report(reportUsers);

			for(User report : users){
				if(report.getEmail() != null && !report.getEmail().isEmpty()){
					EmailTemplate.sendChargeNotify(report, accountName, "积分", pointsCharge.getPoint(), pointsCharge.getCode(), new HashSet<>(), new HashSet<>() ,null);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return pointsChargeManager.saveOrUpdate(pointsCharge);
	}

	@AuditLog(description = "更新PointsCharge", type = "update")
	public PointsCharge updatePointsCharge(PointsCharge pointsCharge) {
		PointsCharge newPointsCharge = pointsChargeManager.copyUpdateProps(pointsCharge);
		return pointsChargeManager.saveOrUpdate(newPointsCharge);
	}

	@AuditLog(description = "删除PointsCharge", type = "update")
	public PointsCharge deletePointsCharge(String pointsChargeId) {
		return pointsChargeManager.delete(pointsChargeId);
	}

	@AuditLog(description = "审批PointsCharge", type = "update")
	public PointsCharge approvePointsCharge(String pointsChargeId, ApproveType approveType) {
		return pointsChargeManager.approvePointsCharge(pointsChargeId, approveType);
	}

	@AuditLog(description = "updateScriptView", type = "update")
	public ScriptView updateScriptView(ScriptView scriptView)
	{
		ScriptView newScriptView = scriptViewManager.copyUpdateProps(scriptView);
		return scriptViewManager.saveOrUpdate(newScriptView);
	}

	@AuditLog(description = "createScriptView", type = "update")
	public ScriptView createScriptView(ScriptView scriptView)
	{
		return scriptViewManager.saveOrUpdate(scriptView);
	}

	@AuditLog(description = "deleteScriptView", type = "update")
	public ScriptView deleteScriptView(String id)
	{
		return scriptViewManager.delete(id);
	}

	@AuditLog(description = "创建MailAccount", type = "update")
	public MailAccount createMailAccount(MailAccount mailAccount)
	{
		return mailAccountManager.saveOrUpdate(mailAccount);
	}

	@AuditLog(description = "删除MailAccount", type = "update")
	public MailAccount deleteMailAccount(String mailAccountId){
		return mailAccountManager.delete(mailAccountId);
	}

	@AuditLog(description = "更新MailAccount", type = "update")
	public MailAccount updateMailAccount(MailAccount mailAccount){
		MailAccount  newMailAccount = mailAccountManager.copyUpdateProps(mailAccount);
		return mailAccountManager.saveOrUpdate(newMailAccount);
	}

	@AuditLog(description = "创建RunStrategy", type = "update")
	public RunStrategy createRunStrategy(RunStrategy runStrategy)
	{
		return runStrategyManager.saveOrUpdate(runStrategy);
	}

	@AuditLog(description = "删除RunStrategy", type = "update")
	public RunStrategy deleteRunStrategy(String runStrategyId){
		return runStrategyManager.delete(runStrategyId);
	}

	@AuditLog(description = "更新RunStrategy", type = "update")
	public RunStrategy updateRunStrategy(RunStrategy runStrategy){
		RunStrategy  newRunStrategy= runStrategyManager.copyUpdateProps(runStrategy);
		return runStrategyManager.saveOrUpdate(newRunStrategy);
	}

	@AuditLog(description = "创建SaleStrategy", type = "update")
	public SaleStrategy createSaleStrategy(SaleStrategy saleStrategy)
	{
		return saleStrategyManager.saveOrUpdate(saleStrategy);
	}

	@AuditLog(description = "删除SaleStrategy", type = "update")
	public SaleStrategy deleteSaleStrategy(String saleStrategyId){
		return saleStrategyManager.delete(saleStrategyId);
	}

	@AuditLog(description = "更新SaleStrategy", type = "update")
	public SaleStrategy updateSaleStrategy(SaleStrategy saleStrategy){
		SaleStrategy newSaleStrategy = saleStrategyManager.copyUpdateProps(saleStrategy);
		return saleStrategyManager.saveOrUpdate(newSaleStrategy);
	}

	@AuditLog(description="创建workorder", type="update")
	public Workorder createWorkOrder(Workorder workorder){
		workorder.setNum(DateUtil.formatDate(new Date(), "yyyyMMddHHmmssSSS"));
		workorderManager.saveOrUpdate(workorder);
		return workorder;
	}

	@AuditLog(description="删除workorder", type="update")
	public Workorder deleteWorkOrder(String workorderId){
		return workorderManager.delete(workorderId);
	}

	@AuditLog(description="更新workorder", type="update")
	public Workorder updateWorkOrder(Workorder workorder){
		Workorder workorder_old = workorderManager.getById(workorder.getId());
		List<User> reportSolvers = new ArrayList<>();
		String solverStr = workorder.getSolver();
		if(!solverStr.isEmpty() && workorder_old.getSolver() != workorder.getSolver()){
			String[] solverArr = solverStr.split(",");
			for(String solver: solverArr){
				if(workorder_old.getSolver().indexOf(solver) == -1){
					User user = userManager.getById(solver);
					reportSolvers.add(user);
				}
			}
		}
		if(!reportSolvers.isEmpty()){
			MessageBuilder
					.MESSAGE("workorder.appoint")
					.setTitleFormat()
					.setMessageFormat(workorder.getNum())
					.report(reportSolvers);
			logger.info("工单 {} 已指派，已发送指派消息！", workorder.getNum());
		}

		List<User> reportCCs = new ArrayList<>();
		String ccStr = workorder.getCc();
		if(!ccStr.isEmpty() && workorder_old.getCc() != workorder.getCc()){
			String[] ccArr = ccStr.split(",");
			for(String cc: ccArr){
				if(workorder_old.getCc().indexOf(cc) == -1){
					User user = userManager.getById(cc);
					reportCCs.add(user);
				}
			}
		}
		if(!reportCCs.isEmpty()){
			MessageBuilder
					.MESSAGE("workorder.cc")
					.setTitleFormat()
					.setMessageFormat(workorder.getNum())
					.report(reportCCs);
			logger.info("工单 {} 已抄送，已发送抄送消息！", workorder.getNum());
		}
		Workorder newWorkorder = workorderManager.copyUpdateProps(workorder);
		return workorderManager.saveOrUpdate(newWorkorder);
	}

	@AuditLog(description="创建workorderdetail", type="update")
	public WorkorderDetail createWorkorderDetail(WorkorderDetail workorderDetail){
		workorderDetailManager.saveOrUpdate(workorderDetail);
		Workorder workorder = workorderManager.getById(workorderDetail.getWorkorderId());
		List<User> reportUsers = new ArrayList<>();
		String ccStr = workorder.getCc();
		if(!ccStr.isEmpty()){
			String[] ccArr = ccStr.split(",");
			for(String cc: ccArr){
				User user = userManager.getById(cc);
				reportUsers.add(user);
			}
		}
		String solverStr = workorder.getSolver();
		if(!solverStr.isEmpty()){
			String[] solverArr = solverStr.split(",");
			for(String solver: solverArr){
				User user = userManager.getById(solver);
				reportUsers.add(user);
			}
		}
		if(!reportUsers.isEmpty()){
			MessageBuilder
					.MESSAGE("workorder.replay")
					.setTitleFormat()
					.setMessageFormat(workorder.getNum())
					.report(reportUsers);
			logger.info("工单 {} 有新的回复信息，已发送收到回复消息！", workorder.getNum());
		}
		return workorderDetail;
	}

	@AuditLog(description="创建Process", type="update")
	public com.norvalio.main.api.model.process.Process createProcess(com.norvalio.main.api.model.process.Process process) {
		return processManager.saveOrUpdate(process);
	}

	@AuditLog(description="删除Process", type="update")
	public com.norvalio.main.api.model.process.Process deleteProcess(String processId) {
		return processManager.delete(processId);
	}
}
