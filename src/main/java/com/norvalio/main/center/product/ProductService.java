/*
 * Holds the in-memory product catalogue and the fixed list of billing types. The catalogue stays
 * empty until Spring Boot calls run after startup, which creates eight products with codes PRO01
 * to PRO08 and appends them to one shared list. findProduct searches that whole list by code,
 * while getProducts returns a filtered copy for listing, and getBillTypes builds its three entries
 * afresh on each call.
 */
package com.norvalio.main.center.product;

import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.center.product.appServer.AppServerProduct;
import com.norvalio.main.center.product.cad.CadProduct;
import com.norvalio.main.center.product.cae.CaeProduct;
import com.norvalio.main.center.product.paracloud.ParaCloudProduct;
import com.norvalio.main.center.product.physicsServer.PhysicsServerProduct;
import com.norvalio.main.center.product.vm.VmProduct;
import com.norvalio.main.center.product.wiseDisk.WiseDiskProduct;
import com.norvalio.main.center.product.norvalio.NorvaLioProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ProductService implements ApplicationRunner, ApplicationContextAware {

    private Logger logger = LoggerFactory.getLogger(ProductService.class);

    private ApplicationContext context;

    /**
     * Filled only by run, so findProduct returns null for every code before run has executed.
     */
    private List<Product> products = new ArrayList<>();

    @Override
    public void run(ApplicationArguments args) throws Exception {

        // The {0} in names and details is a MessageFormat placeholder; AppServerProduct, for
        // example, fills it per resource, turning 应用服务器-{0} with a server named srv-a into
        // 应用服务器-srv-a. The PRO06 name carries no placeholder.
        logger.info("ProductService 启动中...");
        // 定义产品的固有属性
        Product cadProduct = new CadProduct("PRO01", "CAD远程设计应用-{0}", "CAD远程设计应用-{0}", "");
        Product caeProduct = new CaeProduct("PRO02", "CAE远程仿真应用-{0}", "CAE远程仿真应用-{0}", "");
        Product vmProduct = new VmProduct("PRO03", "共享云工作站-{0}", "共享云工作站-{0}", "");
        Product appServerProduct = new AppServerProduct("PRO04", "应用服务器-{0}", "应用服务器-{0}", "");
        Product norvaLioProduct = new NorvaLioProduct("PRO05", "WiseOS设计仿真专有云-{0}", "设计仿真专有云-{0}", "");
        Product wiseDiskProduct = new WiseDiskProduct("PRO06", "区块链网盘配额", "区块链网盘配额-{0}", "");
        Product paraCloudProduct = new ParaCloudProduct("PRO07", "ParaOS设计仿真专有云-{0}", "设计仿真专有云-{0}", "");
        Product physicsServerProduct = new PhysicsServerProduct("PRO08", "物理云工作站-{0}", "物理工作站-{0}", "");

        // 把具备固有属性的产品放到篮子里
        products.add(cadProduct);
        products.add(caeProduct);
        products.add(vmProduct);
        products.add(appServerProduct);
        products.add(norvaLioProduct);
        products.add(wiseDiskProduct);
        products.add(paraCloudProduct);
        products.add(physicsServerProduct);

        logger.info("ProductService 启动完成！");

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Matches case-insensitively, so pro03 finds PRO03; it returns the first match or null when
     * none matches, and a null code throws from compareToIgnoreCase.
     */
    public Product findProduct(String productCode) {
        return products.stream().filter(p -> p.getProductCode().compareToIgnoreCase(productCode) == 0).findFirst().orElse(null);
    }

    /**
     * Builds a new list that leaves out PRO05 and PRO07, so six of the eight products are listed,
     * yet findProduct still resolves those two codes.
     */
    public List<Product> getProducts() {
        return products.stream().filter(
                p -> p.getProductCode().compareToIgnoreCase("PRO05") != 0
                        && p.getProductCode().compareToIgnoreCase("PRO07") != 0).collect(Collectors.toList());
    }

    /**
     * ExtensionAppServerAction compares an order's type against the package code here: package
     * gets a timed expiry, while any other value is treated as unlimited.
     */
    public List<BillType> getBillTypes() {

        List<BillType> billTypes = new ArrayList<>();

        billTypes.add(new BillType("包年计费", "package"));
        billTypes.add(new BillType("连续包月计费", "month"));
        billTypes.add(new BillType("按需使用计费", "demand"));

        return billTypes;
    }

    public static class BillType {
        private String billName;
        private String billCode;

        public String getBillName() {
            return billName;
        }

        public String getBillCode() {
            return billCode;
        }

        public void setBillName(String billName) {
            this.billName = billName;
        }

        public void setBillCode(String billCode) {
            this.billCode = billCode;
        }

        public BillType(String billName, String billCode) {
            this.billName = billName;
            this.billCode = billCode;
        }

        public BillType() {

        }
    }

}
