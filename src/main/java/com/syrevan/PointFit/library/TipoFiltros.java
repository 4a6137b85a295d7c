/*
 * Holds one filter type with its description and table name. active starts false and filterResult
 * starts empty until callers change them.
 */
package com.syrevan.PointFit.library;

public class TipoFiltros {
    public int idTiposFiltro;
    public String descricao;
    public Boolean active = false;
    public String tableName;
    public String filterResult = "";

    public TipoFiltros(int idTiposFiltro, String descricao, String tableName) {
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
    }
}
