/*
 * Wraps a Zabbix JSON-RPC endpoint for the zabbix4j client: it keeps the API URL and the auth
 * token that login stores. Each accessor builds a new zabbix4j wrapper from the URL and the auth
 * value current at that moment. login therefore has to run first, or the wrappers get a null auth.
 * A wrapper built earlier keeps the value it was given, even if login runs again. No wrapper is
 * cached; every accessor call makes a new one.
 */
package com.calbedor.gov.operationcenter.systemMonitor.util;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.action.Action;
import com.zabbix4j.alert.Alert;
import com.zabbix4j.application.Application;
import com.zabbix4j.configuration.Configuration;
import com.zabbix4j.discoveredhost.DiscoveredHosts;
import com.zabbix4j.discoveredservice.DiscoveredService;
import com.zabbix4j.discoveryrule.DiscoveryRule;
import com.zabbix4j.event.Event;
import com.zabbix4j.graph.Graph;
import com.zabbix4j.graphitem.GraphItem;
import com.zabbix4j.graphprototype.GraphPrototype;
import com.zabbix4j.history.History;
import com.zabbix4j.host.Host;
import com.zabbix4j.hostgroup.Hostgroup;
import com.zabbix4j.hostinteface.HostInterface;
import com.zabbix4j.hostprototype.HostPrototype;
import com.zabbix4j.iconmap.IconMap;
import com.zabbix4j.image.Image;
import com.zabbix4j.item.Item;
import com.zabbix4j.itemprototype.ItemPrototype;
import com.zabbix4j.itservice.ITService;
import com.zabbix4j.lldrule.LLDRule;
import com.zabbix4j.maintenance.Maintenance;
import com.zabbix4j.map.Map;
import com.zabbix4j.media.Media;
import com.zabbix4j.mediatype.MediaType;
import com.zabbix4j.proxy.Proxy;
import com.zabbix4j.screen.Screen;
import com.zabbix4j.screenitem.ScreenItem;
import com.zabbix4j.script.Script;
import com.zabbix4j.template.Template;
import com.zabbix4j.templatescreen.TemplateScreen;
import com.zabbix4j.templatescreenitem.TemplateScreenItem;
import com.zabbix4j.trigger.Trigger;
import com.zabbix4j.triggerprototype.TriggerPrototype;
import com.zabbix4j.user.User;
import com.zabbix4j.user.UserLoginRequest;
import com.zabbix4j.user.UserLoginResponse;
import com.zabbix4j.usergroup.UserGroup;
import com.zabbix4j.webscenario.WebScenario;

/**
 * @description: zabbix api 接口入口
 */
public class ZabbixApi {

    /**
     * Exposes the endpoint so callers can build other zabbix4j wrappers themselves.
     */
    public String getApiUrl() {
        return apiUrl;
    }
    /**
     * Null until login succeeds.
     */
    public String getAuth() {
        return auth;
    }
    /**
     * These fields are protected, so subclasses can read them or set them without going through
     * login.
     */
    protected String apiUrl;
    protected String auth;


    /**
     * Only the URL is stored, and auth stays null until login.
     */
    public ZabbixApi(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * If the login call throws ZabbixApiException, the exception propagates and auth keeps its
     * previous value.
     */
    public void login(String username, String password) throws ZabbixApiException {

        // The User wrapper takes only the URL, since no session token exists yet.
        User user = new User(this.apiUrl);

        // Init params
        UserLoginRequest request = new UserLoginRequest();
        request.getParams().setPassword(password);
        request.getParams().setUser(username);

        // Do login
        UserLoginResponse response = user.login(request);

        // Save login session info
        this.auth = response.getResult();
    }


    /**
     * Like every accessor below, this builds a new wrapper on each call from the URL and the auth
     * token current at that moment.
     */
    public Hostgroup hostgroup() {
        return new Hostgroup(this.apiUrl, this.auth);
    }

    /**
     * Host operations use the same pattern: a fresh Host each time, bound to the current auth.
     */
    public Host host() {
        return new Host(this.apiUrl, this.auth);
    }

    public Item item() {
        return new Item(this.apiUrl, this.auth);
    }

    public HostInterface hostInterface() {
        return new HostInterface(this.apiUrl, this.auth);
    }

    public Trigger trigger() {
        return new Trigger(this.apiUrl, this.auth);
    }

    public UserGroup usergroup() {
        return new UserGroup(this.apiUrl, this.auth);
    }

    public Action action() {
        return new Action(this.apiUrl, this.auth);
    }

    /**
     * Alert and Event wrappers are also built per call, so there is no shared request state
     * between calls.
     */
    public Alert alert() {
        return new Alert(this.apiUrl, this.auth);
    }

    public Application application() {
        return new Application(this.apiUrl, this.auth);
    }

    public Configuration configuration() {
        return new Configuration(this.apiUrl, this.auth);
    }

    public DiscoveredHosts discoverdHost() {
        return new DiscoveredHosts(this.apiUrl, this.auth);
    }

    public DiscoveredService discoveredService() {
        return new DiscoveredService(this.apiUrl, this.auth);
    }

    public DiscoveryRule discoveryRule() {
        return new DiscoveryRule(this.apiUrl, this.auth);
    }

    public Event event() {
        return new Event(this.apiUrl, this.auth);
    }

     public Graph graph() {
        return new Graph(this.apiUrl, this.auth);
     }

    public GraphItem graphItem() {
        return new GraphItem(this.apiUrl, this.auth);
    }

    public GraphPrototype graphPrototype() {
        return new GraphPrototype(this.apiUrl, this.auth);
    }

    /**
     * History is the wrapper whose get calls produce the HistoryGetResponse that
     * StrUtil.delTheHistoryResponse thins.
     */
    public History history() {
        return new History(this.apiUrl, this.auth);
    }

    public LLDRule lldRule() {
        return new LLDRule(this.apiUrl, this.auth);
    }

    public HostPrototype hostPrototype() {
        return new HostPrototype(this.apiUrl, this.auth);
    }

    public IconMap iconMap() {
        return new IconMap(this.apiUrl, this.auth);
    }

    public Image image() {
        return new Image(this.apiUrl, this.auth);
    }

    public ItemPrototype itemPrototype() {
        return new ItemPrototype(this.apiUrl, this.auth);
    }

    public ITService itservice() {
        return new ITService(this.apiUrl, this.auth);
    }

    public Maintenance maintenance() {
        return new Maintenance(this.apiUrl, this.auth);
    }

    /**
     * Map here is com.zabbix4j.map.Map, because the import shadows java.util.Map throughout this
     * class.
     */
    public Map map() {
        return new Map(this.apiUrl, this.auth);
    }

    public Media media() {
        return new Media(this.apiUrl, this.auth);
    }

    public MediaType mediaType() {
        return new MediaType(this.apiUrl, this.auth);
    }

    public Proxy proxy() {
        return new Proxy(this.apiUrl, this.auth);
    }

    /**
     * Screen and ScreenItem follow the same per-call construction as the other accessors.
     */
    public Screen screen() {
        return new Screen(this.apiUrl, this.auth);
    }

    public ScreenItem screenItem() {
        return new ScreenItem(this.apiUrl, this.auth);
    }

    public Script script() {
        return new Script(this.apiUrl, this.auth);
    }

    public Template template() {
        return new Template(this.apiUrl, this.auth);
    }

    public TemplateScreen templateScreen() {
        return new TemplateScreen(this.apiUrl, this.auth);
    }

    public TemplateScreenItem templateScreenItem() {
        return new TemplateScreenItem(this.apiUrl, this.auth);
    }

    public TriggerPrototype triggerPrototype() {
        return new TriggerPrototype(this.apiUrl, this.auth);
    }

    /**
     * As with the other accessors, calling this before login passes a null auth to the wrapper.
     */
    public WebScenario webscenario() {
        return new WebScenario(this.apiUrl, this.auth);
    }

}
