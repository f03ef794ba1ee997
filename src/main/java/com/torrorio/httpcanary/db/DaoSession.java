package com.torrorio.httpcanary.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO for each entity that DaoMaster registers, each built on a copy of the master's
 * DaoConfig with the session's identity scope type.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig captureSessionDaoConfig;
    private final DaoConfig transportCaptureRecordDaoConfig;
    private final DaoConfig filterLabelDaoConfig;
    private final DaoConfig sSLClientCertificateDaoConfig;
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig httpStaticInjectorDaoConfig;
    private final DaoConfig sSLHostMappingDaoConfig;
    private final DaoConfig regularDaoConfig;
    private final DaoConfig sSLServerCertificateDaoConfig;
    private final DaoConfig pluginDaoConfig;
    private final DaoConfig searchHistoryDaoConfig;
    private final DaoConfig remarkDaoConfig;
    private final DaoConfig httpCaptureRecordDaoConfig;
    private final DaoConfig webSocketCaptureRecordDaoConfig;
    private final DaoConfig sSLCertificateDaoConfig;

    private final CaptureSessionDao captureSessionDao;
    private final TransportCaptureRecordDao transportCaptureRecordDao;
    private final FilterLabelDao filterLabelDao;
    private final SSLClientCertificateDao sSLClientCertificateDao;
    private final FavoriteDao favoriteDao;
    private final HttpStaticInjectorDao httpStaticInjectorDao;
    private final SSLHostMappingDao sSLHostMappingDao;
    private final RegularDao regularDao;
    private final SSLServerCertificateDao sSLServerCertificateDao;
    private final PluginDao pluginDao;
    private final SearchHistoryDao searchHistoryDao;
    private final RemarkDao remarkDao;
    private final HttpCaptureRecordDao httpCaptureRecordDao;
    private final WebSocketCaptureRecordDao webSocketCaptureRecordDao;
    private final SSLCertificateDao sSLCertificateDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        captureSessionDaoConfig = daoConfigMap.get(CaptureSessionDao.class).clone();
        captureSessionDaoConfig.initIdentityScope(type);

        transportCaptureRecordDaoConfig = daoConfigMap.get(TransportCaptureRecordDao.class).clone();
        transportCaptureRecordDaoConfig.initIdentityScope(type);

        filterLabelDaoConfig = daoConfigMap.get(FilterLabelDao.class).clone();
        filterLabelDaoConfig.initIdentityScope(type);

        sSLClientCertificateDaoConfig = daoConfigMap.get(SSLClientCertificateDao.class).clone();
        sSLClientCertificateDaoConfig.initIdentityScope(type);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);

        httpStaticInjectorDaoConfig = daoConfigMap.get(HttpStaticInjectorDao.class).clone();
        httpStaticInjectorDaoConfig.initIdentityScope(type);

        sSLHostMappingDaoConfig = daoConfigMap.get(SSLHostMappingDao.class).clone();
        sSLHostMappingDaoConfig.initIdentityScope(type);

        regularDaoConfig = daoConfigMap.get(RegularDao.class).clone();
        regularDaoConfig.initIdentityScope(type);

        sSLServerCertificateDaoConfig = daoConfigMap.get(SSLServerCertificateDao.class).clone();
        sSLServerCertificateDaoConfig.initIdentityScope(type);

        pluginDaoConfig = daoConfigMap.get(PluginDao.class).clone();
        pluginDaoConfig.initIdentityScope(type);

        searchHistoryDaoConfig = daoConfigMap.get(SearchHistoryDao.class).clone();
        searchHistoryDaoConfig.initIdentityScope(type);

        remarkDaoConfig = daoConfigMap.get(RemarkDao.class).clone();
        remarkDaoConfig.initIdentityScope(type);

        httpCaptureRecordDaoConfig = daoConfigMap.get(HttpCaptureRecordDao.class).clone();
        httpCaptureRecordDaoConfig.initIdentityScope(type);

        webSocketCaptureRecordDaoConfig = daoConfigMap.get(WebSocketCaptureRecordDao.class).clone();
        webSocketCaptureRecordDaoConfig.initIdentityScope(type);

        sSLCertificateDaoConfig = daoConfigMap.get(SSLCertificateDao.class).clone();
        sSLCertificateDaoConfig.initIdentityScope(type);

        captureSessionDao = new CaptureSessionDao(captureSessionDaoConfig, this);
        transportCaptureRecordDao = new TransportCaptureRecordDao(transportCaptureRecordDaoConfig, this);
        filterLabelDao = new FilterLabelDao(filterLabelDaoConfig, this);
        sSLClientCertificateDao = new SSLClientCertificateDao(sSLClientCertificateDaoConfig, this);
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        httpStaticInjectorDao = new HttpStaticInjectorDao(httpStaticInjectorDaoConfig, this);
        sSLHostMappingDao = new SSLHostMappingDao(sSLHostMappingDaoConfig, this);
        regularDao = new RegularDao(regularDaoConfig, this);
        sSLServerCertificateDao = new SSLServerCertificateDao(sSLServerCertificateDaoConfig, this);
        pluginDao = new PluginDao(pluginDaoConfig, this);
        searchHistoryDao = new SearchHistoryDao(searchHistoryDaoConfig, this);
        remarkDao = new RemarkDao(remarkDaoConfig, this);
        httpCaptureRecordDao = new HttpCaptureRecordDao(httpCaptureRecordDaoConfig, this);
        webSocketCaptureRecordDao = new WebSocketCaptureRecordDao(webSocketCaptureRecordDaoConfig, this);
        sSLCertificateDao = new SSLCertificateDao(sSLCertificateDaoConfig, this);

        registerDao(CaptureSession.class, captureSessionDao);
        registerDao(TransportCaptureRecord.class, transportCaptureRecordDao);
        registerDao(FilterLabel.class, filterLabelDao);
        registerDao(SSLClientCertificate.class, sSLClientCertificateDao);
        registerDao(Favorite.class, favoriteDao);
        registerDao(HttpStaticInjector.class, httpStaticInjectorDao);
        registerDao(SSLHostMapping.class, sSLHostMappingDao);
        registerDao(Regular.class, regularDao);
        registerDao(SSLServerCertificate.class, sSLServerCertificateDao);
        registerDao(Plugin.class, pluginDao);
        registerDao(SearchHistory.class, searchHistoryDao);
        registerDao(Remark.class, remarkDao);
        registerDao(HttpCaptureRecord.class, httpCaptureRecordDao);
        registerDao(WebSocketCaptureRecord.class, webSocketCaptureRecordDao);
        registerDao(SSLCertificate.class, sSLCertificateDao);
    }

    /** Clears the identity scope of every DAO. */
    public void clear() {
        captureSessionDaoConfig.clearIdentityScope();
        transportCaptureRecordDaoConfig.clearIdentityScope();
        filterLabelDaoConfig.clearIdentityScope();
        sSLClientCertificateDaoConfig.clearIdentityScope();
        favoriteDaoConfig.clearIdentityScope();
        httpStaticInjectorDaoConfig.clearIdentityScope();
        sSLHostMappingDaoConfig.clearIdentityScope();
        regularDaoConfig.clearIdentityScope();
        sSLServerCertificateDaoConfig.clearIdentityScope();
        pluginDaoConfig.clearIdentityScope();
        searchHistoryDaoConfig.clearIdentityScope();
        remarkDaoConfig.clearIdentityScope();
        httpCaptureRecordDaoConfig.clearIdentityScope();
        webSocketCaptureRecordDaoConfig.clearIdentityScope();
        sSLCertificateDaoConfig.clearIdentityScope();
    }

    public CaptureSessionDao getCaptureSessionDao() {
        return captureSessionDao;
    }

    public TransportCaptureRecordDao getTransportCaptureRecordDao() {
        return transportCaptureRecordDao;
    }

    public FilterLabelDao getFilterLabelDao() {
        return filterLabelDao;
    }

    public SSLClientCertificateDao getSSLClientCertificateDao() {
        return sSLClientCertificateDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public HttpStaticInjectorDao getHttpStaticInjectorDao() {
        return httpStaticInjectorDao;
    }

    public SSLHostMappingDao getSSLHostMappingDao() {
        return sSLHostMappingDao;
    }

    public RegularDao getRegularDao() {
        return regularDao;
    }

    public SSLServerCertificateDao getSSLServerCertificateDao() {
        return sSLServerCertificateDao;
    }

    public PluginDao getPluginDao() {
        return pluginDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public RemarkDao getRemarkDao() {
        return remarkDao;
    }

    public HttpCaptureRecordDao getHttpCaptureRecordDao() {
        return httpCaptureRecordDao;
    }

    public WebSocketCaptureRecordDao getWebSocketCaptureRecordDao() {
        return webSocketCaptureRecordDao;
    }

    public SSLCertificateDao getSSLCertificateDao() {
        return sSLCertificateDao;
    }
}
