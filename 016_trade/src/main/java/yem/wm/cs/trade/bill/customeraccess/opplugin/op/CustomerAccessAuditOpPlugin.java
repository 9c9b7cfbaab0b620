/*
 * Runs during the audit operation of the merchant access bill and turns each bill into customer
 * and/or supplier base data, warehouses and storage locations, and an entry in the affiliation
 * record. For each bill, beforeExecuteOperationTransaction reads the merchant type set and the
 * classifications to decide the role, then calls creatBaseData. That method either updates the
 * customer or supplier already linked by yem_customeraccessid or creates a new one. Both paths
 * build the header, contacts, addresses and bank rows, then run save, submit and audit through
 * operation(), and finally sync organisation assignment. Contact rows on the base data point back
 * to their access rows through yem_linkmaninfoid, and access rows keep the created address,
 * warehouse and location so that a repeat audit updates those records instead of duplicating them.
 */
package yem.wm.cs.trade.bill.customeraccess.opplugin.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * Keeps no state of its own. Everything is passed through method arguments, and every failure is
 * raised as KDBizException, which stops the work for the bill being processed.
 */
public class CustomerAccessAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the field keys returned by DynamicObjectUtil.addFieldKey for yem_cs_customeraccess
        // to the loaded fields, so the data entities carry every field the later steps read, such
        // as types, classifications, contact, bank and warehouse entries.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(DynamicObjectUtil.addFieldKey("yem_cs_customeraccess",true));
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each bill is handled in turn, and its work ends with its own save. An exception thrown
        // by any step stops processing before the later bills are reached.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject datum : dataEntities) {
            //商户准入id
            Long datumId = datum.getLong("id");
            // The customer and the supplier are each found through the back-reference that
            // createBdHead writes into yem_customeraccessid. A null result sends creatBaseData
            // down the create path.
            DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter[]{new QFilter("yem_customeraccessid", "=", datumId)});
            //供应商
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", new QFilter[]{new QFilter("yem_customeraccessid", "=", datumId)});
            //商户类型(多选,逗号分隔)
            String[] clientType = datum.getString("yem_moreclienttype").split(",");
            //去空格
            Set<String> merchant = Arrays.stream(clientType)
                    .filter(s -> !s.trim().isEmpty())
                    .collect(Collectors.toSet());
            //客户分类信息
            DynamicObject classIfCustomer = datum.getDynamicObject("yem_classifycustomer");
            //供应商分类信息
            DynamicObject classIfSupplier = datum.getDynamicObject("yem_classifysupplier");
            // 判断商户是否为客户
            boolean isCustomer = merchant.contains("A") && YEM.isNotEmpty(classIfCustomer);
            // 判断商户是否为供应商
            boolean isSupplier = (merchant.contains("A") && merchant.size() > 1) ||
                    (!merchant.isEmpty() && !merchant.contains("A") && YEM.isNotEmpty(classIfSupplier));
            // Role rules, traced: "A" with a customer classification gives customer only. "A,B"
            // gives customer (if classified) and also supplier, and the supplier classification is
            // not checked in that case. "B" gives supplier only when a supplier classification is
            // set. An empty type string splits to [""], which is filtered out, so neither role
            // applies.
            if(isCustomer ) {
                // 当前商户为客户
                creatBaseData(customer, datum, true);
            }
            if( isSupplier ){
                // 当前商户为供应商
                creatBaseData(supplier, datum, false);
            }
            //如果选择了关联公司
            DynamicObject affiliation = datum.getDynamicObject("yem_affentry");
            // The affiliation record is only touched when a related company is chosen. Warehouses
            // are then handled for every bill, whichever roles applied, and the bill is saved last
            // so values written back onto it are stored.
            if (null != affiliation) {
                //关联公司维度以及变更流程
                affiliationDecide(datum, affiliation, datumId);
            }
            // 创建或更新仓库配置
            createOrUpdateWarehouse(datum);
            // 保存准入数据
            SaveServiceHelper.save(new DynamicObject[]{datum});
        }
    }

    /**
     * Routes to updateBaseData when a linked record already exists, otherwise to createBaseData.
     * The flag is true for bd_customer and false for bd_supplier.
     */
    private void creatBaseData(DynamicObject baseData , DynamicObject datum , Boolean flag) {
        if (null != baseData) {
            updateBaseData(datum, baseData, flag);
        } else {
            createBaseData(datum, flag);
        }
    }


    //更新客户或者是供应商基础数据
    private void updateBaseData(DynamicObject datum, DynamicObject bdData, Boolean flag) {
        // The update runs in two stages. The first stage rewrites the header, drops stale contacts
        // and their addresses, and saves. The second stage works on a freshly loaded copy to
        // rebuild banks, update or add contacts, and run save, submit and audit before reconciling
        // assignment.
        String entityName = flag ? "bd_customer" : "bd_supplier";
        //构造客户头信息
        createBdHead(bdData, datum, flag);
        //保存修改
        SaveServiceHelper.update(new DynamicObject[]{bdData});
        //先清空银行信息
        DynamicObjectCollection bdBankDc = bdData.getDynamicObjectCollection("entry_bank");
        // Clears the bank rows before the intermediate save. constructClientBank clears the
        // reloaded copy again before refilling it from the bill.
        bdBankDc.clear();
        //取出商户傳過來的联系人信息
        DynamicObjectCollection datumLinkmanDc = datum.getDynamicObjectCollection("yem_cs_kszr_lxrxx");
        // 删除不存在的联系人信息
        deleteCustomerLinkman(datumLinkmanDc, bdData);
        // Persists the header changes, the cleared banks and the removed contact rows. The reload
        // below then works from that stored state, not from the in-memory bdData.
        SaveServiceHelper.save(new DynamicObject[]{bdData});
        // From here on baseData is a separate object from bdData. Every further change and the
        // save, submit and audit operations apply to this reloaded copy.
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{new QFilter("yem_customeraccessid", "=", datum.getLong("id"))});
        //构造客户银行信息
        constructClientBank(datum, baseData);
        //联系人信息,客户联系人分录;将商户和客户联系人中都有的关系查找出来
        DynamicObjectCollection baseLinkmanDc = baseData.getDynamicObjectCollection("entry_linkman");
        //先更新原有的联系人
        for (DynamicObject datumLinkmanRow : datumLinkmanDc) {
            // Nested scan that pairs each access contact with the base contact carrying its id. It
            // costs contacts × base rows comparisons, which is acceptable because both lists are
            // per-merchant entries.
            for (DynamicObject bdLinkmanRow : baseLinkmanDc) {
                long datumLinkmanRowId = datumLinkmanRow.getLong("id");
                long bdLinkmanDcId = bdLinkmanRow.getLong("yem_linkmaninfoid");
                // A match means this base row was created from this access row earlier, because
                // constructBdLinkmanDc stores the access row pk in yem_linkmaninfoid.
                if (datumLinkmanRowId  == bdLinkmanDcId  ) {
                    //判断联系人是否需要创建以及更新地址
                    String relationAdd = datumLinkmanRow.getString("yem_addressac");
                    DynamicObject address ;
                    // A blank address on the access row unlinks the address on both sides and
                    // deletes the bd_address that was linked before. The next audit therefore
                    // starts without an address for this contact.
                    if(relationAdd.trim().isEmpty()){
                        //没有地址我就清空地址
                        address = null;
                        //同时清空商户的联系人上的基础地址
                        datumLinkmanRow.set("yem_bdaddressid",address);
                        //同时清空客户联系人地址
                        DynamicObject associateAddr = bdLinkmanRow.getDynamicObject("associatedaddress");
                        // Deletes only when an address was actually linked, so a contact that
                        // never had one causes no delete call.
                        if(!YEM.isEmpty(associateAddr)){
                            bdLinkmanRow.set("associatedaddress",address);
                            //删除原有的基础地址
                            DeleteServiceHelper.delete("bd_address",new QFilter[]{new QFilter("id", "=",associateAddr.getPkValue())});
                        }
                    } else {
                        //如果有地址需要创建或者更新地址
                        address = createAddress(baseData, datumLinkmanRow, flag);
                        //同步地址基础数据
                        bdLinkmanRow.set("associatedaddress",address);
                        // Writing the saved address back onto the access row lets createAddress
                        // load and update the same bd_address on later audits instead of creating
                        // another.
                        datumLinkmanRow.set("yem_bdaddressid",address);
                    }
                    //构造联系人信息
                    constructBdLinkmanDc(bdLinkmanRow, datumLinkmanRow, address);
                }
            }
        }
        //构造后如果联系人不存在的商户联系人信息不存在那么就插入这行新的联系人
        List<Long> baseLinkmanSourceId = baseLinkmanDc.stream()
                .map(row -> row.getLong("yem_linkmaninfoid"))
                .collect(Collectors.toList());
        // Computed after the update loop from the current base rows. Example: access contact ids
        // [11, 12, 13] against base source ids [11, 13] leaves only row 12, which gets a new base
        // row below.
        List<DynamicObject> notExistBase = datumLinkmanDc
                .stream()
                .filter(dtRow -> !baseLinkmanSourceId.contains((dtRow.getLong("id"))))
                .collect(Collectors.toList());
        // 添加新的联系人信息
        for (DynamicObject datumLinkmanRow : notExistBase) {
            //判断联系人是否需要创建地址
            String relationAdd = datumLinkmanRow.getString("yem_addressac");
            DynamicObject address = null;
            // Only contacts with a non-blank address get a bd_address. The others are added
            // without associatedaddress.
            if (!relationAdd.trim().isEmpty()) {
                address = createAddress(baseData, datumLinkmanRow, flag);
                //同时给自己的联系人添加基础地址
                datumLinkmanRow.set("yem_bdaddressid",address);
            }
            //构造客户联系人信息
            DynamicObject customerNewRow = baseLinkmanDc.addNew();
            // Fills the new row and stamps yem_linkmaninfoid, so the next audit matches this row
            // instead of adding it again.
            constructBdLinkmanDc(customerNewRow, datumLinkmanRow, address);
        }
        //添加商户联系人之后并且关联上了地址
        SaveServiceHelper.update(new DynamicObject[]{datum});
        // Save, submit and audit run in this order. operation() throws on the first failure, so a
        // failed submit skips audit and the assignment update.
        operation("save", entityName, new DynamicObject[]{baseData});
        operation("submit", entityName, new DynamicObject[]{baseData});
        operation("audit", entityName, new DynamicObject[]{baseData});
        // 更新控制策略
        updateStrategy(baseData, datum, entityName);
    }

    /**
     * 更新控制策略
     * @param client 客户或者是供应商
     * @param datum  商户准入
     * @param entityTag 客户或者是供应商Tag
     */
    public void updateStrategy(DynamicObject client, DynamicObject datum, String entityTag) {
        // Assignment is only handled for control strategy values 1 and 2, and only when the bill
        // has service-scope rows. For any other value the record's assignment is left unchanged.
        int assign = client.getInt("ctrlstrategy");
        if ((assign == 1) || (assign == 2)) {
            // 确保服务范围非空
            if (!YEM.isEmpty(datum.get("yem_kszr_ssfw"))) {
                // The record's own pk identifies the data to assign, and its create org is the org
                // that the assignment is made from.
                Long entityId = (Long) client.getPkValue();
                long orgPkValue = (Long) client.getDynamicObject("createorg").getPkValue();
                // 查询现有的分配策略
                AssignQueryResponse assignQueryResponse = BaseDataServiceHelper.assignQueryByData(Collections.singletonList(entityId), entityTag, orgPkValue, "basedata");
                // A failed query aborts with a fixed message followed by the platform's error
                // text.
                if (!assignQueryResponse.isSuccess())
                    throw new KDBizException("\u67e5\u8be2\u63a7\u5236\u7b56\u7565\u5931\u8d25\t\u5931\u8d25\u539f\u56e0:" + assignQueryResponse.getErrorMsg());

                Map<Long, List<Long>> data = assignQueryResponse.getData();
                // The response maps each queried data id to the org ids it is currently assigned
                // to. Only this record's entry is read.
                List<Long> oldOrgIds = data.get(entityId);
                Set<Long> oldOrgIdsCopy = new HashSet<>(oldOrgIds);

                // 收集新服务范围的组织ID
                DynamicObjectCollection ownershipScope = datum.getDynamicObjectCollection("yem_kszr_ssfw");
                // Collects the target orgs from each scope row's yem_affiliationorg. Duplicates
                // are kept, because removeAll below removes every occurrence.
                ArrayList<Long> newOrgIds = new ArrayList<>();
                for (DynamicObject ownershipScopeRow : ownershipScope) {
                    Long affiliationOrgId = ownershipScopeRow.getDynamicObject("yem_affiliationorg").getLong("id");
                    newOrgIds.add(affiliationOrgId);
                }

                // 找出需要取消分配的组织ID（oldOrgIdsCopy中有但newOrgIds中没有的）
                oldOrgIdsCopy.removeAll(newOrgIds);
                // Example: currently assigned {10, 20} and scope [20, 30] leaves {10}, which is
                // cancelled. Nothing is cancelled when every old org is still in scope.
                if (!oldOrgIdsCopy.isEmpty()) {
                    List<CancelAssignResult> cancelAssign = BaseDataServiceHelper.cancelAssign(entityTag, new HashSet<>(Collections.singleton(entityId)), oldOrgIdsCopy);
                    // Each cancel result is checked in turn, and the first failed one throws with
                    // its error message.
                    cancelAssign.forEach(e -> {
                        if (!e.isSuccess()) {
                            throw new KDBizException("\u53d6\u6d88\u5206\u914d\u7b56\u7565\u5931\u8d25\t\u5931\u8d25\u539f\u56e0:" + e.getErrorMsg());}
                    });
                }

                // 找出需要新增分配的组织ID（newOrgIds中有但oldOrgIds中没有的）
                newOrgIds.removeAll(oldOrgIds);
                // Continuing the example, [20, 30] minus old [10, 20] leaves [30], which is
                // assigned from the create org. When the set is already in sync, no assign call is
                // made.
                if (!newOrgIds.isEmpty()) {
                    BaseDataResponse assignUpdate = BaseDataServiceHelper.assign(entityTag, orgPkValue, "basedata",
                            new HashSet<>(Collections.singleton(entityId)), new HashSet<>(newOrgIds));
                    if (!assignUpdate.isSuccess()) {
                        throw new KDBizException("\u5206\u914d\u7ec4\u7ec7\u5931\u8d25\t\u5931\u8d25\u539f\u56e0:" + assignUpdate.getErrorMsg());}
                }
            }
        }
    }

    /**
     * Used after creating a record, when nothing is assigned yet. It assigns every scope org in
     * one call without querying first, under the same strategy 1 or 2 and non-empty scope
     * conditions as updateStrategy.
     */
    public void controlStrategy(DynamicObject customerOrSupplier, DynamicObject datum, String entityTag) {
        //创建策略
        int assign = customerOrSupplier.getInt("ctrlstrategy");
        //只有控制策略为1或2时才需要查询所属组织以及授权范围
        if ((assign == 1) || (assign == 2)) {
            // 授权范围
            if (!YEM.isEmpty(datum.get("yem_kszr_ssfw"))) {
                //被分配对象
                Long entityId = (Long) customerOrSupplier.getPkValue();
                //从创建组织出发分配
                DynamicObject org = customerOrSupplier.getDynamicObject("createorg");
                Long orgPkValue = (Long) org.getPkValue();
                // 授权范围
                Set<Long> orgIds = new HashSet<>();
                // A set is used, so a scope that lists the same org twice sends that org only
                // once.
                DynamicObjectCollection ownershipScope = datum.getDynamicObjectCollection("yem_kszr_ssfw");
                for (DynamicObject ownershipScopeRow : ownershipScope) {
                    Long affiliationOrgId = ownershipScopeRow.getDynamicObject("yem_affiliationorg").getLong("id");
                    orgIds.add(affiliationOrgId);
                }
                Set<Long> dataIds = new HashSet<>();
                dataIds.add(entityId);
                // Assigns from the record's create org. A failed response aborts with a fixed
                // message followed by the error text.
                BaseDataResponse assignResult = BaseDataServiceHelper.assign(entityTag, orgPkValue, "basedata", dataIds, orgIds);
                if (!assignResult.isSuccess()) {
                    throw new KDBizException("\u5206\u914d\u7b56\u7565\u5931\u8d25,\u5931\u8d25\u539f\u56e0:" + assignResult.getErrorMsg());
                }
            }
        }
    }


    /**
     * Builds a new customer or supplier. It saves once before the contacts are added, so the
     * record has an id when createAddress copies client id into each address. It then adds
     * contacts and banks, runs save, submit and audit, and assigns orgs.
     */
    private void createBaseData(DynamicObject datum, boolean flag) {
        String entityName = flag ? "bd_customer" : "bd_supplier";
        DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject(entityName);
        // 构造当前客户头信息
        createBdHead(baseData, datum, flag);
        //构造当前的控制策略
        String strategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, datum
                .getDynamicObject("org")
                .getString("id"));
        // The control strategy is looked up for this entity and the bill's org id. It is set
        // before the first save so that controlStrategy can read ctrlstrategy afterwards.
        baseData.set("ctrlstrategy", strategy);
        //保存新的客户基础数据
        operation("save", entityName, new DynamicObject[]{baseData});
        //取出商户傳過來的联系人信息
        DynamicObjectCollection datumLinkmanDc = datum.getDynamicObjectCollection("yem_cs_kszr_lxrxx");
        //构造客户联系人信息
        DynamicObjectCollection customerDc = baseData.getDynamicObjectCollection("entry_linkman");
        //遍历本批次的客户联系人
        for (DynamicObject datumLinkDcRow : datumLinkmanDc) {
            DynamicObject customerNewRow = null;
            DynamicObject address = null;
            //判断联系人是否存在地址
            String linkmanAddress = datumLinkDcRow.getString("yem_addressac");
            // A contact with a blank address gets no bd_address and no associatedaddress.
            if (!linkmanAddress.trim().isEmpty()) {
                address = createAddress(baseData, datumLinkDcRow, flag);
                // 同时给自己的联系人添加基础地址
                datumLinkDcRow.set("yem_bdaddressid",address);
            }
            // Every access contact becomes a new base row here, because a new record has no rows
            // to match against.
            customerNewRow = customerDc.addNew();
            constructBdLinkmanDc(customerNewRow, datumLinkDcRow, address);
        }
        //构造客户银行信息
        constructClientBank(datum, baseData);
        // Stores the yem_bdaddressid values written onto the access contact rows above. A later
        // update then reuses those addresses.
        SaveServiceHelper.update(new DynamicObject[]{datum});
        //继续保存
        operation("save", entityName, new DynamicObject[]{baseData});
        // Submit and audit follow the second save, and controlStrategy runs only after all three
        // succeed.
        operation("submit", entityName, new DynamicObject[]{baseData});
        operation("audit", entityName, new DynamicObject[]{baseData});
        //构造控制策略字段
        controlStrategy(baseData, datum, entityName);
    }

    // 创建或更新仓库信息
    private void createOrUpdateWarehouse(DynamicObject datum) {
        // Each warehouse row is handled on its own. A row without a linked yem_warehouse creates a
        // new warehouse, and a row with one updates it.
        DynamicObjectCollection ckDc = datum.getDynamicObjectCollection("yem_cs_kszr_ckxx");
        for (DynamicObject ckDcRow : ckDc) {
            DynamicObject warehouse = ckDcRow.getDynamicObject("yem_warehouse");
            if (YEM.isEmpty(warehouse)) {
                // 创建新仓库
                createWarehouse(datum, ckDcRow);
            } else {
                // 更新现有仓库
                updateWarehouse(datum, ckDcRow);
            }
        }
    }

    // 执行操作，失败时抛出异常
    private void operation(String operationKey, String entityNumber, DynamicObject[] dynamicObjects) {
        // Runs the named operation with default options. Any unsuccessful result becomes a
        // KDBizException carrying the message built by YEM.getOpMsg, which stops the caller's
        // remaining steps.
        OperationResult op = OperationServiceHelper.executeOperate(operationKey, entityNumber, dynamicObjects, OperateOption.create());
        if (!op.isSuccess()) {
            throw new KDBizException(YEM.getOpMsg(op));
        }
    }

    // 更新仓库信息
    public void updateWarehouse(DynamicObject datum, DynamicObject ckDcRow) {
        // Update path order: save, write back the client fields, save again so those fields are
        // stored, then submit and audit.
        DynamicObject bdWarehouse = constructBdWarehouse(datum, ckDcRow, false);
        operation("save", "bd_warehouse", new DynamicObject[]{bdWarehouse});
        //回写仓库信息
        writeBack(datum, ckDcRow, bdWarehouse);
        operation("save", "bd_warehouse", new DynamicObject[]{bdWarehouse});
        operation("submit", "bd_warehouse", new DynamicObject[]{bdWarehouse});
        operation("audit", "bd_warehouse", new DynamicObject[]{bdWarehouse});
    }

    // 创建仓库
    public void createWarehouse(DynamicObject datum, DynamicObject ckDcRow) {
        //构建仓库基础数据
        DynamicObject bdWarehouse = constructBdWarehouse(datum, ckDcRow, true);
        // Create path order: one save so the warehouse exists before writeBack links it to the
        // bill row, then submit and audit.
        operation("save", "bd_warehouse", new DynamicObject[]{bdWarehouse});
        //回写仓库信息
        writeBack(datum, ckDcRow, bdWarehouse);
        operation("submit", "bd_warehouse", new DynamicObject[]{bdWarehouse});
        operation("audit", "bd_warehouse", new DynamicObject[]{bdWarehouse});
    }

    /**
 构造仓库基础数据
 @param datum 客户准入数据
 @param ckDcRow 仓库信息行
 @param flag 是否新建仓库
 @return 返回构建好的仓库基础数据
 */
    private static DynamicObject constructBdWarehouse(DynamicObject datum, DynamicObject ckDcRow, Boolean flag) {
        // 定义查询条件，用于查询仓库是否存在
        QFilter[] whF = {
                new QFilter("name", "=", ckDcRow.getString("yem_warehousename")),
                new QFilter("createorg.id", "=", datum.getDynamicObject("org").getPkValue())
        };

        // The duplicate check by name and create org only applies when creating. The update path
        // loads the warehouse linked on the row and keeps its name check-free.
        DynamicObject bdWarehouse;
        // 如果是创建仓库
        if (flag) {
            // 检查仓库是否已存在，如果存在则抛出异常
            if (QueryServiceHelper.exists("bd_warehouse", whF)) {
                // Aborts with a fixed message when the bill's org already has a warehouse with
                // this name.
                throw new KDBizException("\u521b\u5efa\u7ec4\u7ec7\u5df2\u7ecf\u6709\u8fd9\u4e2a\u540d\u79f0\u7684\u4ed3\u5e93 \u8bf7\u91cd\u65b0\u53d6\u540d\u540e\u521b\u5efa");
            }
            // 创建新的仓库对象
            bdWarehouse = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
            // 获取仓库的分录集合
            DynamicObjectCollection bdWarehouseDc = bdWarehouse.getDynamicObjectCollection("entryentity");
            // 如果启用库位，则构建库位信息
            if (datum.getBoolean("yem_enableposition")) {
                // Each location is saved inside constructLocation before it is attached. The map
                // is a HashMap keyed by location id, so entry rows follow hash order rather than
                // the bill's row order.
                Map<Long, DynamicObject> locationMap = constructLocation(ckDcRow);
                // 将库位信息添加到仓库分录中
                locationMap.forEach((k, v) -> {
                    // Equivalent to v, because k comes from the same map.
                    DynamicObject dynamicObject = locationMap.get(k);
                    DynamicObject warehouseDcNewRow = bdWarehouseDc.addNew();
                    warehouseDcNewRow.set("location", dynamicObject);
                });
            }
        } else {
            // 如果是更新仓库，则加载现有的仓库对象
            bdWarehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", new QFilter[]{
                    new QFilter("id", "=", ckDcRow.getDynamicObject("yem_warehouse").getPkValue())
            });
            // 获取仓库的分录集合
            DynamicObjectCollection bdWarehouseDc = bdWarehouse.getDynamicObjectCollection("entryentity");
            // 如果启用库位，则更新库位信息
            if (datum.getBoolean("yem_enableposition")) {
                // Locations are replaced only when the bill enables them. When they are disabled,
                // the warehouse's existing location rows are left as they are.
                Map<Long, DynamicObject> locationList = constructLocation(ckDcRow);
                // 清空现有的库位信息
                bdWarehouseDc.clear();
                // 将新的库位信息添加到仓库分录中
                locationList.forEach((k, v) -> {
                    DynamicObject newBdWarehousRow = bdWarehouseDc.addNew();
                    newBdWarehousRow.set("location", v);
                });
            }
        }

        // 设置仓库的基本信息
        bdWarehouse.set("createorg", datum.get("org"));
        // The header fields are overwritten on both paths from the bill and its warehouse row.
        // isopenlocation is set to true even when the bill does not enable locations.
        bdWarehouse.set("name", ckDcRow.get("yem_warehousename"));
        bdWarehouse.set("isopenlocation", true);
        bdWarehouse.set("group", ckDcRow.get("yem_warehousegroup"));
        bdWarehouse.set("enable", "1");
        bdWarehouse.set("creator", datum.get("creator"));
        bdWarehouse.set("status", "A");
        bdWarehouse.set("useorg", datum.get("org"));
        bdWarehouse.set("org", datum.get("org"));
        // Links the warehouse to the bill that produced it, the same way customers and suppliers
        // are linked.
        bdWarehouse.set("yem_customeraccessid", datum.getPkValue());
        bdWarehouse.set("address", ckDcRow.get("yem_citycounty"));
        bdWarehouse.set("detailaddress", ckDcRow.get("yem_address"));
        bdWarehouse.set("principal", ckDcRow.get("yem_contact"));
        bdWarehouse.set("telephone", ckDcRow.get("yem_warehousetel"));

        // 返回构建好的仓库基础数据
        return bdWarehouse;
    }

    // 构建库位信息
    private static Map<Long, DynamicObject> constructLocation(DynamicObject ckDcRow) {
        // For each storage row on the warehouse row, it either loads the location already linked
        // or creates a new one. It then sets number, name and description, saves the location,
        // links it back onto the row and returns the saved locations keyed by id.
        DynamicObjectCollection locationDc = ckDcRow.getDynamicObjectCollection("yem_cs_kszr_cwxx");
        Map<Long, DynamicObject> locationMap = new HashMap<>();
        for (DynamicObject locationRow : locationDc) {
            DynamicObject mainLocation = locationRow.getDynamicObject("yem_bdlocaiton");
            String locationNum = locationRow.getString("yem_positioncode");
            String locationName = locationRow.getString("yem_positionname");
            String locationDesc = locationRow.getString("yem_positiondesc");

            // The duplicate filter requires both number and name to match an existing location.
            QFilter[] qfLocation = {
                    new QFilter("number", "=", locationNum),
                    new QFilter("name", "=", locationName)
            };

            DynamicObject bdLocation;
            if (YEM.isEmpty(mainLocation)) {
                bdLocation = BusinessDataServiceHelper.newDynamicObject("bd_location");
                // The conflict check only runs for new locations. The message token is replaced
                // with the row's 1-based position, so the third row reports 3.
                if (QueryServiceHelper.exists("bd_location", qfLocation)) {
                    throw new KDBizException("\u7b2c{\u884c\u53f7}\u884c\u4ed3\u4f4d\u4fe1\u606f\u51b2\u7a81 \u8bf7\u91cd\u65b0\u914d\u7f6e\u540d\u79f0\u4e0e\u7f16\u7801".replace("{\u884c\u53f7}", String.valueOf(locationDc.indexOf(locationRow) + 1)));
                }
            } else {
                bdLocation = BusinessDataServiceHelper.loadSingle("bd_location", new QFilter[]{
                        new QFilter("id", "=", mainLocation.getPkValue())
                });
            }

            bdLocation.set("number", locationNum);
            bdLocation.set("name", locationName);
            bdLocation.set("descrioption", locationDesc);
            bdLocation.set("enable", "1");
            bdLocation.set("creator", UserServiceHelper.getCurrentUserId());
            bdLocation.set("createtime", System.currentTimeMillis());

            // Saved with a null option. A failure is converted to KDBizException the same way as
            // in operation().
            OperationResult saveOpBdLocation = OperationServiceHelper.executeOperate("save", "bd_location", new DynamicObject[]{bdLocation}, null);
            if (!saveOpBdLocation.isSuccess()) {
                throw new KDBizException(YEM.getOpMsg(saveOpBdLocation));
            }

            // Linking the saved location back onto the row makes the next audit load and update it
            // instead of creating a duplicate.
            locationRow.set("yem_bdlocaiton", bdLocation);
            // Two rows resolving to the same location id collapse into one map entry, so the
            // warehouse gets that location once.
            locationMap.put(bdLocation.getLong("id"), bdLocation);
        }
        return locationMap;
    }

    // 回写仓库信息
    private static void writeBack(DynamicObject datum, DynamicObject datumWarehouseRow, DynamicObject bdWarehouse) {
        // Links the bill row to the warehouse, then records which base data the warehouse belongs
        // to. The same type parsing is used as in the main loop.
        datumWarehouseRow.set("yem_warehouse", bdWarehouse);
        String[] clientType = datum.getString("yem_moreclienttype").split(",");
        Set<String> merchant = Arrays.stream(clientType)
                .filter(s -> !s.trim().isEmpty())
                .collect(Collectors.toSet());

        boolean includeClient = merchant.contains("A") && merchant.size() > 1;
        boolean notIncludeClient = !merchant.isEmpty() && !merchant.contains("A");
        // Supplier whenever the supplier role rule holds, without its classification check.
        // Example: "A,B" or "B" picks bd_supplier, while "A" or an empty type picks bd_customer.
        if (includeClient || notIncludeClient) {
            bdWarehouse.set("yem_typeofclient", "bd_supplier");
            bdWarehouse.set("yem_nameofclient", BusinessDataServiceHelper.loadSingle("bd_supplier", new QFilter[]{
                    new QFilter("yem_customeraccessid", "=", datum.getPkValue())
            }));
        } else {
            bdWarehouse.set("yem_typeofclient", "bd_customer");
            bdWarehouse.set("yem_nameofclient", BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter[]{
                    new QFilter("yem_customeraccessid", "=", datum.getPkValue())
            }));
        }
    }

    private static void affiliationDecide(DynamicObject datum, DynamicObject affiliation, Long merchantApplyId) {
        // Loads the chosen affiliation by pk and inserts or updates one company-detail row for
        // this merchant, keyed by yem_merchantid, so repeated audits refresh the name instead of
        // adding rows.
        DynamicObject bd_affiliation = BusinessDataServiceHelper.loadSingle("yem_cs_affiliations", new QFilter[]{new QFilter("id", "=", affiliation.getPkValue())});
        DynamicObjectCollection companyDetailsDC = bd_affiliation.getDynamicObjectCollection("yem_cs_lsgx_gsmx");
        // Only the first row with this merchant id is updated.
        Optional<DynamicObject> row = companyDetailsDC.stream().filter(rows -> rows.getLong("yem_merchantid") == merchantApplyId).findFirst();
        if (row.isPresent()) {
            DynamicObject dynamicObject = row.get();
            dynamicObject.set("yem_merchname", datum.getString("yem_merchantstname"));
        } else {
            DynamicObject newRow = companyDetailsDC.addNew();
            newRow.set("yem_merchname", datum.getString("yem_merchantstname"));
            newRow.set("yem_merchantid", merchantApplyId);
        }
        // Saved directly, without going through operation().
        SaveServiceHelper.save(new DynamicObject[]{bd_affiliation});
    }

    //                      构造客户银行信息
    private void constructClientBank(DynamicObject datum, DynamicObject baseData) {
        //准入银行信息
        DynamicObjectCollection datumBankDc = datum.getDynamicObjectCollection("yem_cs_kszr_yhzhxx");
        // 新增客户或供应商的银行信息
        DynamicObjectCollection bdBankDc = baseData.getDynamicObjectCollection("entry_bank");
        // 清空客户原有的银行信息
        bdBankDc.clear();
        // 遍历商户申请的银行信息，添加到客户或供应商的银行信息中
        for (DynamicObject datumBankRow : datumBankDc) {
            // Rebuilds the bank list from the bill row by row after clearing it, so the base data
            // ends with exactly the bill's bank rows in the same order.
            DynamicObject bdBankNewRow = bdBankDc.addNew();
            //默认银行
            bdBankNewRow.set("isdefault_bank", datumBankRow.get("yem_isdefault_bank"));
            bdBankNewRow.set("bankaccount", datumBankRow.get("yem_bankaccount"));
            bdBankNewRow.set("accountname", datumBankRow.get("yem_accountname"));
            bdBankNewRow.set("iban", datumBankRow.get("yem_swfitcode"));
            bdBankNewRow.set("bank", datumBankRow.get("yem_bank"));
            bdBankNewRow.set("currency", datumBankRow.get("yem_currency"));
        }
    }

    //                      构建联系人地址信息
    private DynamicObject createAddress(DynamicObject client, DynamicObject datumLinkDcRow, boolean flag) {
        // 准入联系人添加的基础地址
        DynamicObject address = datumLinkDcRow.getDynamicObject("yem_bdaddressid");
        // Reuses the address linked on the access contact, loading its current data, or starts a
        // new one. Either way it is saved immediately, and the saved object is returned for
        // linking.
        if (YEM.isEmpty(address)) {
            // 基础地址不存在 重新创建
            address = BusinessDataServiceHelper.newDynamicObject("bd_address");
        } else {
            // 地址已存在，更新地址信息
            address = BusinessDataServiceHelper.loadSingle(address.getPkValue(), "bd_address");
        }
        // The flag decides whether the address is marked as a customer or a supplier address and
        // whose id it carries. The client must already have an id at this point.
        if (flag) {
            // 客户地址
            address.set("iscustomeradd", true);
            address.set("customer", client);
            address.set("customerid", client.get("id"));
        } else {
            // 供应商地址
            address.set("issupplieradd", true);
            address.set("supplier", client);
            address.set("supplierid", client.get("id"));
        }
        // 设置地址信息
        address.set("name", datumLinkDcRow.getString("yem_name"));
        address.set("detailaddress", datumLinkDcRow.get("yem_addressac"));
        address.set("linkman", datumLinkDcRow.getString("yem_name"));
        address.set("phone", datumLinkDcRow.get("yem_phone"));
        address.set("addemail", datumLinkDcRow.get("yem_email"));
        address.set("zipcode", datumLinkDcRow.get("yem_zipcode"));
        address.set("status", "C");
        // Clears the administrative division on every save, so only the detail address from the
        // bill remains.
        address.set("admindivisiondata", null);
        address.set("enable", "1");
        // 保存地址
        operation("save", "bd_address", new DynamicObject[]{address});
        return address;
    }

    //                      构造客户或者供应商的联系人信息行
    private void constructBdLinkmanDc(DynamicObject newRow, DynamicObject datumLinkDcRow, DynamicObject address) {
        // Copies contact fields from the access row onto a new or matched base row.
        newRow.set("contactperson", datumLinkDcRow.getString("yem_name"));
        newRow.set("phone", datumLinkDcRow.get("yem_phone"));
        newRow.set("fax", datumLinkDcRow.get("yem_fax"));
        newRow.set("email", datumLinkDcRow.get("yem_email"));
        newRow.set("isdefault_linkman", datumLinkDcRow.get("yem_isdefault_linkman"));
        // 回写准入联系人分录，用于判断客户或供应商的联系人是否存在
        newRow.set("yem_linkmaninfoid", datumLinkDcRow.getPkValue());
        // With a null address, associatedaddress is left as it was. In the update path the caller
        // has already cleared it when the bill's address is blank.
        if (!YEM.isEmpty(address)) {
            // 带有公用基础地址,关联关系
            newRow.set("associatedaddress", address);
        }
    }

    //                      构造客户或者供应商头信息
    private void createBdHead(DynamicObject baseData, DynamicObject datum, Boolean flag) {
        //基础信息
        long userId = UserServiceHelper.getCurrentUserId();
        //创建人
        baseData.set("creator", userId);
        // Fills the header shared by customers and suppliers from the bill, then the role-specific
        // status, classification standard and group, then payment currency and default-contact
        // fields.
        Boolean isInternal = (Boolean) datum.get("yem_internal");
        //隶属内部公司
        if (isInternal) {
            // Internal company is only set when the bill is marked internal. Otherwise an existing
            // value on an updated record stays as it was.
            baseData.set("internal_company", datum.get("org"));
        }
        //名称
        baseData.set("name", datum.getString("yem_merchantstname"));
        //创建组织
        baseData.set("createorg", datum.get("org"));
        //使用组织
        baseData.set("org", datum.get("org"));
        //默认启用
        baseData.set("enable", "1");
        //默认可用
        baseData.set("status", "A");
        //准入id
        baseData.set("yem_customeraccessid", datum.get("id"));
        //分类标准行与准入工商信息
        DynamicObjectCollection groupStandardDc = baseData.getDynamicObjectCollection("entry_groupstandard");
        // Reuses the first classification-standard row or adds one, so repeated audits keep a
        // single default row instead of appending more.
        DynamicObject groupDefaultRow = groupStandardDc.isEmpty() ? groupStandardDc.addNew() : groupStandardDc.get(0);
        baseData.set("country", datum.get("yem_country"));
        baseData.set("societycreditcode", datum.get("yem_societycreditcode"));
        baseData.set("tx_register_no", datum.get("yem_registerno"));
        baseData.set("artificialperson", datum.get("yem_artificialperson"));
        baseData.set("bizpartner_address", datum.get("yem_businessaddress"));
        baseData.set("businessscope", datum.get("yem_businessscope"));
        // Customers get a status and group standard looked up by fixed numbers and the customer
        // classification. Suppliers get their own status, the standard with the same number from
        // the supplier table, and the supplier classification.
        if (flag) {
            //客户状态
            DynamicObject customerStatus = BusinessDataServiceHelper.loadSingle("bd_customerstatus", new QFilter[]{new QFilter("number", "=", "ZSKH")});
            baseData.set("customerstatus", customerStatus);
            //分类信息
            baseData.set("group", datum.get("yem_classifycustomer"));
            //分类信息
            groupDefaultRow.set("standardid", BusinessDataServiceHelper.loadSingle("bd_customergroupstandard", new QFilter[]{new QFilter("number", "=", "JBFLBZ")}));
            baseData.set("group", datum.get("yem_classifycustomer"));
            groupDefaultRow.set("groupid", datum.getDynamicObject("yem_classifycustomer"));
        } else {
            //供应商状态
            DynamicObject supplierStatus = BusinessDataServiceHelper.loadSingle("bd_supplierstatus", new QFilter[]{new QFilter("number", "=", "ZCGYS")});
            baseData.set("supplier_status", supplierStatus);
            //分类标准
            groupDefaultRow.set("standardid", BusinessDataServiceHelper.loadSingle("bd_suppliergroupstandard", new QFilter[]{new QFilter("number", "=", "JBFLBZ")}));
            //供应商分类信息
            baseData.set("group", datum.get("yem_classifysupplier"));
            groupDefaultRow.set("groupid", datum.getDynamicObject("yem_classifysupplier"));
        }
        // 取默认银行行上的币别作为付款币别
        DynamicObject payCurrency = datum.getDynamicObjectCollection("yem_cs_kszr_yhzhxx")
                .stream()
                .filter(row -> row.getBoolean("yem_isdefault_bank"))
                .map(row -> row.getDynamicObject("yem_currency"))
                .findFirst()
                .orElse(null);
        // Payment currency comes from the first bank row flagged as default. It is null when no
        // row is flagged.
        baseData.set("paymentcurrency", payCurrency);
        //联系人信息
        //寻找商户中默认的联系人
        DynamicObject defaultLinkman = datum.getDynamicObjectCollection("yem_cs_kszr_lxrxx")
                .stream()
                .filter(row -> row.getBoolean("yem_isdefault_linkman"))
                .findFirst().orElse(null);
        //如果有默认联系人 那就将默认联系人的信息同步到客户或供应商,否则不回写联系人到创建的基础数据
        if (defaultLinkman != null) {
            //如果有默认联系人，取商户准入内默认联系人联系信息、客户基础资料联系人信息、供应商基础资料联系人信息
            baseData.set("linkman", defaultLinkman.getString("yem_name"));
            // These values override the header from the default contact. The business address set
            // earlier from yem_businessaddress is replaced by the contact's address.
            baseData.set("bizpartner_phone", defaultLinkman.get("yem_phone"));
            baseData.set("bizpartner_fax", defaultLinkman.get("yem_fax"));
            baseData.set("postal_code", defaultLinkman.get("yem_email"));
            baseData.set("bizpartner_address", defaultLinkman.get("yem_addressac"));
            // 默认联系人仅回写客户与供应商的表头值
        }
    }

    // 删除不存在的联系人信息
    private void deleteCustomerLinkman(DynamicObjectCollection datumLinkmanDc, DynamicObject bdData) {
        //寻找原本联系人中有但是准入联系人中没有的行，移除这些行并删除其关联地址
        List<Long> datumLinkmanRowId = datumLinkmanDc.stream().map((row) -> row.getLong("id")).collect(Collectors.toList());
        // Removes base contact rows whose yem_linkmaninfoid no longer matches any access contact
        // id, and collects the numbers of their linked addresses for deletion.
        DynamicObjectCollection customerLinkmanDc = bdData.getDynamicObjectCollection("entry_linkman");
        ArrayList<String> deleteAddress = new ArrayList<>();
        Iterator<DynamicObject> iterator = customerLinkmanDc.iterator();
        // The iterator's remove is used so rows can be dropped while walking the same collection.
        while (iterator.hasNext()) {
            DynamicObject customerRow = iterator.next();
            long customerRowSourceId = customerRow.getLong("yem_linkmaninfoid");
            if (!datumLinkmanRowId.contains(customerRowSourceId)) {
                // 移除不存在的联系人
                iterator.remove();
                DynamicObject associatedAddress = customerRow.getDynamicObject("associatedaddress");
                if (!YEM.isEmpty(associatedAddress)) {
                    deleteAddress.add(associatedAddress.getString("number"));
                }
            }
        }
        // Deletes all collected addresses in one call by number. Rows removed here are only
        // persisted when the caller saves bdData.
        DeleteServiceHelper.delete("bd_address", new QFilter[]{new QFilter("number", "in", deleteAddress)});
    }
}
