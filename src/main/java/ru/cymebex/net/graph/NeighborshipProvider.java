package ru.cymebex.net.graph;

import java.util.Collection;

import ru.cymebex.net.graph.util.Tuple;

/**
 * For each provider, the builder calls configure() before discover(), once per polled device.
 */
public interface NeighborshipProvider {
	/**
	 * Производит необходимую конфигурацию для управляемого устройства,
	 * чтобы оно было готово обеспечить роль переданного провайдера.
	 */
	public void configure();

	/*
	Обнаруживает соседей для устройства, данные которого был передан в базовый класс
	В том числе рассказывает обо всех устройствах, и всех интерфейсах тоже
	 */
	public Tuple<Collection<Connection>, Collection<NetworkDevice>> discover();


}
